/*
 * Provides Portuguese wording for the fifty MAPVIEWER error codes 01000 to 01049, packaged as a
 * ListResourceBundle so that ResourceBundle.getBundle returns it for locales whose language is pt.
 * Data flows one way: getContents returns the static table, ListResourceBundle copies it into an
 * internal map on the first key lookup, and getString then answers from that map.
 * MissingResourceException is thrown only when neither this bundle nor any parent holds the code.
 */
package oracle.sdovis;

import java.util.ListResourceBundle;

/**
 * The class must keep a public no-argument constructor, here the implicit one, because getBundle
 * instantiates it reflectively from the name with the _pt suffix. A request for a regional locale
 * such as pt_BR also reaches this class when no more specific bundle exists.
 */
public class StringResources_pt extends ListResourceBundle {
  /**
   * Gives back the one shared array instead of a copy. This is cheap because it is called only
   * while a bundle builds its lookup map, but it means callers must not modify the rows.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Rows are key-then-value pairs; ListResourceBundle requires the key to be a String and rejects
   * a null key or value when it loads the table. Four messages end in a character that stays in
   * the returned text: 01002 and 01003 in a space, and 01011 and 01023 in a colon. Message 01008
   * contains an escaped double quote, so the text itself shows a literal quote character.
   */
  static final Object[][] contents =
  {
    { "MAPVIEWER-01000", "Não existem temas para apresentação." },
    { "MAPVIEWER-01001", "Não é possível carregar o mapa de base." },
    { "MAPVIEWER-01002", "Não é possível carregar o tema. " },
    { "MAPVIEWER-01003", "Não é possível carregar o estilo. " },
    { "MAPVIEWER-01004", "Os Temas Circundantes devolveram um MBR nulo. Os temas não foram apresentados." },
    { "MAPVIEWER-01005", "Não existem dados espaciais para apresentação." },
    { "MAPVIEWER-01006", "O tipo de estilo é inválido para as funcionalidades de Ponto." },
    { "MAPVIEWER-01007", "A funcionalidade não tem representação geométrica." },
    { "MAPVIEWER-01008", "Não é possível analisar a cadeia de caracteres de estilo em xml: falta a \" de fecho" },
    { "MAPVIEWER-01009", "Foi especificada uma classe de estilo inválida na cadeia de caracteres de estilo em xml." },
    { "MAPVIEWER-01010", "Não é possível criar o estilo a partir de uma cadeia de caracteres em XML que não defina a classe de estilo." },
    { "MAPVIEWER-01011", "Não é possível encontrar um apresentador de imagens personalizadas para o formato:" },
    { "MAPVIEWER-01012", "Não é possível criar a imagem para apresentação a partir da matriz de bytes." },
    { "MAPVIEWER-01013", "A definição do mapa de base é inválida." },
    { "MAPVIEWER-01014", "A definição das regras de estilo são inválidas." },
    { "MAPVIEWER-01015", "Incapaz de obter a definição do tema." },
    { "MAPVIEWER-01016", "Tema com regras de estilo não definidas." },
    { "MAPVIEWER-01017", "O atributo da coluna da imagem não está definido na definição do tema de imagem." },
    { "MAPVIEWER-01018", "O atributo do formato da imagem não está definido na definição do tema de imagem." },
    { "MAPVIEWER-01019", "Falta um ou vários atributos da definição do tema de imagem." },
    { "MAPVIEWER-01020", "O atributo do nome da rede não está definido na definição do tema de rede." },
    { "MAPVIEWER-01021", "O atributo do nome da topologia não está definido na definição do tema de topologia." },
    { "MAPVIEWER-01022", "O atributo do URL do serviço do WFS não está definido na definição do tema de WFS." },
    { "MAPVIEWER-01023", "Incapaz de encontrar a entrada na tabela ALL_SDO_GEOM_METADATA para o tema:" },
    { "MAPVIEWER-01024", "Incapaz de converter a SRID da janela de consulta para a SRID do tema." },
    { "MAPVIEWER-01025", "Não é possível utilizar o modo de escala de ratio com o tema com a SRID desconhecida." },
    { "MAPVIEWER-01026", "Incapaz de obter uma instância do fornecedor espacial." },
    { "MAPVIEWER-01027", "É necessário que o tema de geometria personalizado tenha um fornecedor de dados espaciais definido." },
    { "MAPVIEWER-01028", "O fornecedor dos dados espaciais personalizados é nulo." },
    { "MAPVIEWER-01029", "A coluna da geometria não está definida para o tema da geometria dinâmica." },
    { "MAPVIEWER-01030", "É necessário um conjunto de quatro pontos de interrogação separados por vírgulas para definir um tema de geometria com um SDO_FILTER dinâmico." },
    { "MAPVIEWER-01031", "Não existem parâmetros de associação definidos suficientes." },
    { "MAPVIEWER-01032", "A extensão espacial do GeoRaster é nula." },
    { "MAPVIEWER-01033", "O valor mínimo de alongamento da imagem é inválido." },
    { "MAPVIEWER-01034", "O valor máximo de alongamento da imagem é inválido." },
    { "MAPVIEWER-01035", "O valor de brilho é inválido." },
    { "MAPVIEWER-01036", "O valor de brilho não está definido para o processamento da imagem." },
    { "MAPVIEWER-01037", "O valor de contraste é inválido." },
    { "MAPVIEWER-01038", "O valor de contraste não está definido para o processamento da imagem." },
    { "MAPVIEWER-01039", "O valor de limiar é inválido." },
    { "MAPVIEWER-01040", "O valor de limiar mínimo é inválido." },
    { "MAPVIEWER-01041", "O valor de limiar máximo é inválido." },
    { "MAPVIEWER-01042", "O tipo de coluna de imagem do tema imagem é inválido." },
    { "MAPVIEWER-01043", "A categoria da rede é nula." },
    { "MAPVIEWER-01044", "O tipo de geometria da rede é nulo." },
    { "MAPVIEWER-01045", "Coluna de topologia não definida para o tema topologia." },
    { "MAPVIEWER-01046", "O URL do servidor do tema do WFS é nulo." },
    { "MAPVIEWER-01047", "O URL do servidor do tema do WMS é nulo." },
    { "MAPVIEWER-01048", "Não é possível carregar a imagem do mapa do WMS." },
    { "MAPVIEWER-01049", "A coluna X ou Y não foi encontrada na consulta de SQL." }
  };
}
