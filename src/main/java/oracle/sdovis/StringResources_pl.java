/*
 * Maps the MAPVIEWER error codes 01000 to 01049 to Polish message texts, which ResourceBundle
 * returns when the requested locale's language is pl. The table is built once as a static array
 * and handed over through getContents. ListResourceBundle turns it into a keyed map on the first
 * lookup, so an edit to the table takes effect only after the class is reloaded.
 */
package oracle.sdovis;

import java.util.ListResourceBundle;

/**
 * Found by name: ResourceBundle.getBundle appends _pl to the base name, so renaming the class or
 * moving it out of oracle.sdovis stops it being picked for Polish; a code absent here falls
 * through to the parent bundle chain.
 */
public class StringResources_pl extends ListResourceBundle {
  /**
   * Hands out the static array by reference, and Java arrays are mutable, so changing a row
   * through the returned value would alter what any bundle instance built afterwards sees.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Every row is a two-element pair, error code first and message second, and no code is repeated.
   * The Polish texts use non-ASCII letters such as ą and ł, so the source must be compiled with
   * the encoding it is saved in, or the messages come out garbled. Entries 01002 and 01003 keep a
   * trailing space that is part of the returned string, and entries 01011 and 01023 end at a colon
   * with nothing after it.
   */
  static final Object[][] contents =
  {
    { "MAPVIEWER-01000", "Brak motywu do wypełnienia." },
    { "MAPVIEWER-01001", "Nie można wczytać mapy podstawowej." },
    { "MAPVIEWER-01002", "Nie można wczytać motywu. " },
    { "MAPVIEWER-01003", "Nie można wczytać stylu. " },
    { "MAPVIEWER-01004", "Motywy ograniczające zwróciły pusty MBR. Motywy nie zostały wypełnione." },
    { "MAPVIEWER-01005", "Nie ma żadnych danych przestrzennych do wypełnienia." },
    { "MAPVIEWER-01006", "Niepoprawny typ stylu dla funkcji punktowych." },
    { "MAPVIEWER-01007", "Funkcja nie ma reprezentacji geometrycznej." },
    { "MAPVIEWER-01008", "Nie można wykonać analizy składniowej wartości napisowej stylu XML: brak zamykającego znaku \"" },
    { "MAPVIEWER-01009", "W wartości napisowej stylu XML podano niepoprawną klasę stylu." },
    { "MAPVIEWER-01010", "Nie można utworzyć stylu z wartości napisowej XML, która nie definiuje klasy stylu." },
    { "MAPVIEWER-01011", "nie znaleziono niestandardowego modułu wypełniającego grafikę formatu:" },
    { "MAPVIEWER-01012", "Nie można utworzyć grafiki wypełnianej z tablicy bajtowej." },
    { "MAPVIEWER-01013", "Niepoprawna definicja mapy podstawowej." },
    { "MAPVIEWER-01014", "Niepoprawna definicja reguł dotyczących stylów." },
    { "MAPVIEWER-01015", "Nie można pobrać definicji motywu." },
    { "MAPVIEWER-01016", "Motyw z niezdefiniowanymi regułami dotyczącymi stylów." },
    { "MAPVIEWER-01017", "W definicji motywu graficznego nie zdefiniowano atrybutu kolumny obrazu." },
    { "MAPVIEWER-01018", "W definicji motywu graficznego nie zdefiniowano atrybutu formatu obrazu." },
    { "MAPVIEWER-01019", "W definicji motywu graficznego brakuje co najmniej jednego atrybutu." },
    { "MAPVIEWER-01020", "W definicji motywu sieciowego nie zdefiniowano atrybutu nazwy sieci." },
    { "MAPVIEWER-01021", "W definicji motywu topologicznego nie zdefiniowano atrybutu nazwy topologii." },
    { "MAPVIEWER-01022", "W definicji motywu WFS nie zdefiniowano atrybutu adresu URL usługi WFS." },
    { "MAPVIEWER-01023", "W tabeli ALL_SDO_GEOM_METADATA nie znaleziono wpisu motywu:" },
    { "MAPVIEWER-01024", "Nie można przekształcić identyfikatora SRID okna zapytania w identyfikator SRID motywu." },
    { "MAPVIEWER-01025", "Nie można użyć trybu skalowania proporcjonalnego dla motywu o nieznanym identyfikatorze SRID." },
    { "MAPVIEWER-01026", "Nie można uzyskać instancji dostawcy danych przestrzennych." },
    { "MAPVIEWER-01027", "Niestandardowy motyw geometryczny musi mieć zdefiniowanego dostawcę danych przestrzennych." },
    { "MAPVIEWER-01028", "Niestandardowy dostawca danych przestrzennych ma wartość Null." },
    { "MAPVIEWER-01029", "Niezdefiniowana kolumna geometrii dla dynamicznego motywu geometrycznego." },
    { "MAPVIEWER-01030", "Do zdefiniowania motywu geometrycznego z dynamicznym SDO_FILTER jest potrzebny zestaw czterech znaków zapytania rozdzielonych przecinkami." },
    { "MAPVIEWER-01031", "Zdefiniowano za mało parametrów wiązania." },
    { "MAPVIEWER-01032", "Rozciągłość przestrzenna GeoRaster ma wartość Null." },
    { "MAPVIEWER-01033", "Niepoprawna minimalna wartość rozciągnięcia obrazu." },
    { "MAPVIEWER-01034", "Niepoprawna maksymalna wartość rozciągnięcia obrazu." },
    { "MAPVIEWER-01035", "Niepoprawna wartość jasności." },
    { "MAPVIEWER-01036", "Niezdefiniowana wartość jasności dla przetwarzania obrazu." },
    { "MAPVIEWER-01037", "Niepoprawna wartość kontrastu." },
    { "MAPVIEWER-01038", "Niezdefiniowana wartość kontrastu dla przetwarzania obrazu." },
    { "MAPVIEWER-01039", "Niepoprawna wartość progowa." },
    { "MAPVIEWER-01040", "Niepoprawna minimalna wartość progowa." },
    { "MAPVIEWER-01041", "Niepoprawna maksymalna wartość progowa." },
    { "MAPVIEWER-01042", "Niepoprawny typ kolumny obrazu dla motywu graficznego." },
    { "MAPVIEWER-01043", "Kategoria sieciowa ma wartość Null." },
    { "MAPVIEWER-01044", "Typ geometrii sieciowej ma wartość Null." },
    { "MAPVIEWER-01045", "Niezdefiniowana kolumna topologii dla motywu topologicznego." },
    { "MAPVIEWER-01046", "URL serwera motywów WFS ma wartość Null." },
    { "MAPVIEWER-01047", "URL serwera motywów WMS ma wartość Null." },
    { "MAPVIEWER-01048", "Nie można wczytać obrazu mapy WMS." },
    { "MAPVIEWER-01049", "W zapytaniu SQL nie znaleziono kolumny X lub Y." }
  };
}
