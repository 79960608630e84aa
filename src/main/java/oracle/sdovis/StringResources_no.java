/*
 * Supplies Norwegian texts for MAPVIEWER-01000 through MAPVIEWER-01049 as key–value pairs that the
 * standard ResourceBundle machinery serves when a bundle is requested for a locale whose language
 * is no. Lookup is lazy: the first getString or getObject call makes ListResourceBundle call
 * getContents once and copy the pairs into its own map, after which that bundle instance answers
 * from the map and does not read the static array again.
 */
package oracle.sdovis;

import java.util.ListResourceBundle;

/**
 * The _no suffix is what ties the class to its locale, so the name must stay in the form base
 * name, underscore, language code; keys missing here are resolved through the parent bundles that
 * ResourceBundle.getBundle chains above it.
 */
public class StringResources_no extends ListResourceBundle {
  /**
   * Returns the shared static array itself rather than a fresh one, so every caller sees the same
   * rows; ListResourceBundle expects each row to hold a String key at index 0 and the message at
   * index 1.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Each of the 50 rows maps one error code to its message, each code appears once, and the codes
   * run in ascending order. Messages 01011 and 01023 end in a colon with no space, so any text
   * appended to them follows the colon directly. Message 01004 keeps a trailing space in the
   * returned string, and 01008 embeds an escaped double quote that appears as a literal quote
   * character.
   */
  static final Object[][] contents =
  {
    { "MAPVIEWER-01000", "Ingen temaer å gjengi." },
    { "MAPVIEWER-01001", "Kan ikke laste basiskart." },
    { "MAPVIEWER-01002", "Kan ikke laste tema." },
    { "MAPVIEWER-01003", "Kan ikke laste stil." },
    { "MAPVIEWER-01004", "Omslutningstemaer returnerte null-MBR. Temaer ble ikke gjengitt. " },
    { "MAPVIEWER-01005", "Ingen flerdimensjonale data å gjengi." },
    { "MAPVIEWER-01006", "Ugyldig stiltype for punktfunksjoner." },
    { "MAPVIEWER-01007", "Funksjonen har ingen geometrisk fremstilling" },
    { "MAPVIEWER-01008", "Kan ikke analysere XML-stilstreng: mangler avsluttende \"" },
    { "MAPVIEWER-01009", "Ugyldig stilklasse angitt i XML-stilstreng." },
    { "MAPVIEWER-01010", "Stilen kan ikke opprettes fra en XML-streng som ikke definerer stilklassen." },
    { "MAPVIEWER-01011", "Finner ikke en tilpasset bildegjengiver for format:" },
    { "MAPVIEWER-01012", "Kan ikke opprette bilde som kan gjengis fra bytematrisen." },
    { "MAPVIEWER-01013", "Ugyldig basiskartdefinisjon." },
    { "MAPVIEWER-01014", "Ugyldig definisjon av stilregler." },
    { "MAPVIEWER-01015", "Kan ikke hente temadefinisjon." },
    { "MAPVIEWER-01016", "Tema med udefinerte stilregler." },
    { "MAPVIEWER-01017", "Udefinert bildekolonneattributt i bildetemadefinisjonen." },
    { "MAPVIEWER-01018", "Udefinert bildeformatattributt i bildetemadefinisjonen." },
    { "MAPVIEWER-01019", "Ett eller flere attributter mangler i bildetemadefinisjonen." },
    { "MAPVIEWER-01020", "Udefinert nettverksnavneattributt i nettverkstemadefinisjonen." },
    { "MAPVIEWER-01021", "Udefinert topologinavneattributt i topologitemadefinisjonen." },
    { "MAPVIEWER-01022", "Udefinert URL-attributt for WFS-tjeneste i WFS-temadefinisjonen." },
    { "MAPVIEWER-01023", "Finner ikke oppføring i ALL_SDO_GEOM_METADATA-tabellen for tema:" },
    { "MAPVIEWER-01024", "Kan ikke konvertere spørringsvinduet SRID til temaet SRID." },
    { "MAPVIEWER-01025", "Kan ikke bruke andelsskalamodus med et tema som har en ukjent SRID." },
    { "MAPVIEWER-01026", "Kan ikke hente en forekomst av flerdimensjonal leverandør." },
    { "MAPVIEWER-01027", "Egendefinert geometritema må ha en flerdimensjonal dataleverandør definert." },
    { "MAPVIEWER-01028", "Egendefinert flerdimensjonal dataleverandør er null." },
    { "MAPVIEWER-01029", "Udefinert geometrikolonne for dynamisk geometritema." },
    { "MAPVIEWER-01030", "Det er nødvendig med fire spørsmålstegn atskilt med komma for å definere et geometritema med et dynamisk SDO_FILTER." },
    { "MAPVIEWER-01031", "Ikke nok bindingsparametre er definert." },
    { "MAPVIEWER-01032", "Flerdimensjonalt GeoRaster-omfang er null." },
    { "MAPVIEWER-01033", "Ugyldig lav verdi for bildestrekk." },
    { "MAPVIEWER-01034", "Ugyldig høy verdi for bildestrekk." },
    { "MAPVIEWER-01035", "Ugyldig lysstyrkeverdi." },
    { "MAPVIEWER-01036", "Udefinert lysstyrkeverdi for bildebehandling." },
    { "MAPVIEWER-01037", "Ugyldig kontrastverdi." },
    { "MAPVIEWER-01038", "Udefinert kontrastverdi for bildebehandling." },
    { "MAPVIEWER-01039", "Ugyldig terskelverdi." },
    { "MAPVIEWER-01040", "Ugyldig lav terskelverdi." },
    { "MAPVIEWER-01041", "Ugyldig høy terskelverdi." },
    { "MAPVIEWER-01042", "Ugyldig bildekolonnetype for bildetema." },
    { "MAPVIEWER-01043", "Nettverkskategori er null." },
    { "MAPVIEWER-01044", "Nettverksgeometritype er null." },
    { "MAPVIEWER-01045", "Udefinert topologikolonne for topologitema." },
    { "MAPVIEWER-01046", "URL-adresse for WFS-tematjener er null." },
    { "MAPVIEWER-01047", "URL-adresse for WMS-tematjener er null." },
    { "MAPVIEWER-01048", "Kan ikke laste WMS-kartbilde." },
    { "MAPVIEWER-01049", "Finner ikke kolonne X eller Y i SQL-spørring." }
  };
}
