/*
 * Supplies the Brazilian Portuguese text for diagnostic framework messages, keyed by identifiers
 * of the form DFW-4xxxx. Message identifiers follow the DFW-4xxxx pattern; some also carry a cause
 * and an action entry, made by adding a suffix to the base identifier. The single contents table
 * is the only data; getContents hands it to the ListResourceBundle machinery, which reads every
 * pair into its own lookup map on first use. From then on, lookups by key return the matching
 * translated string. Placeholders such as {0} and {1} are left in the text for the caller to fill
 * with dump names, incident ids, paths or sizes.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

/**
 * The _pt_BR suffix is what lets ResourceBundle.getBundle pick this class as the candidate for the
 * pt_BR locale when the bundle's base name is requested. Inheriting from ListResourceBundle means
 * the class only has to provide the key/value array, while the superclass handles lookup and key
 * enumeration.
 */
public class DiagnosticsResourceBundle_pt_BR extends ListResourceBundle
  implements DiagnosticsMessageKeys
{
  /**
   * Suffix appended to a base message id to form the key of that message's cause text. For
   * example, "DFW-40004" + CAUSE yields the key "DFW-40004-CAUSE". Both operands are compile-time
   * constants, so the whole key is a constant.
   */
  private static final String CAUSE = "-CAUSE";
  /**
   * Suffix appended to a base message id to form the key of the recommended action text. For
   * example, "DFW-40009" + ACTION yields "DFW-40009-ACTION". Only ids that list such an entry
   * below have one; for instance DFW-40000 and DFW-40101 have only their base message.
   */
  private static final String ACTION = "-ACTION";
  /**
   * Each inner array is one {key, value} pair, and ListResourceBundle reads element 0 as the
   * String key and element 1 as the value. A null key or value makes that load throw a
   * NullPointerException on the first lookup, so no row may hold null. If the same key appeared
   * twice, the later pair would replace the earlier one in the superclass's map without any error,
   * so new ids must be unique. Where a message has cause and action texts, they sit right after
   * the base message, with a blank line between message groups. Numbered placeholders refer to
   * arguments by position, so {0} in "DFW-40119" is the file name, {1} the incident and {2} the
   * limit in characters. A translation must keep every placeholder that its key's callers supply.
   * The escaped \" sequences put literal double quotes around the quoted value in the resulting
   * text. The table is static, so all instances of this bundle share one array.
   */
  static final Object[][] contents = {
    { "oracle.core.ojdl.logging.MessageIdKeyResourceBundle", "" },

    { "DFW-40000"       , "O dump de diagnóstico {0} foi registrado com escopo definido pelo sistema." },
    { "DFW-40001"       , "O dump de diagnóstico {0} foi registrado com escopo definido pela aplicação {1}." },
    { "DFW-40003"       , "executando dump de diagnóstico {0}" },

    { "DFW-40004"       , "O dump de diagnóstico solicitado {0} é desconhecido." },
    { "DFW-40004" + CAUSE       , "O dump de diagnóstico {0} não foi registrado ou o nome dado está incorreto." },
    { "DFW-40004" + ACTION      , "Certifique-se de que um nome de dump válido foi especificado." },

    { "DFW-40005"       , "O argumento de dump obrigatório {0} não foi especificado." },
    { "DFW-40005" + CAUSE       , "Foi feita uma solicitação para executar um dump sem especificar todos os argumentos obrigatórios." },
    { "DFW-40005" + ACTION      , "Certifique-se de que todos os argumentos obrigatórios foram especificados." },

    { "DFW-40006"       , "ignorando o argumento de dump {0}, pois ele não foi definido para dump de diagnóstico {1}" },
    { "DFW-40006" + CAUSE       , "O dump não aceita o argumento especificado." },
    { "DFW-40006" + ACTION      , "Certifique-se de que somente os argumentos definidos pelo dump foram especificados." },

    { "DFW-40007"       , "O argumento de dump de diagnóstico {0} deve ser do tipo {1}." },
    { "DFW-40007" + CAUSE       , "O argumento especificado é do tipo incorreto." },
    { "DFW-40007" + ACTION      , "Certifique-se de que os argumentos são do tipo correto." },

    { "DFW-40008"       , "falha ao executar o dump de diagnóstico {0}" },
    { "DFW-40008" + CAUSE       , "Ocorreu um erro durante a execução do dump." },
    { "DFW-40008" + ACTION      , "Verifique os logs de processo para obter mais informações." },

    { "DFW-40009"       , "falha ao criar arquivo de dump" },
    { "DFW-40009" + CAUSE       , "Ocorreu um erro durante a criação de um arquivo de dump" },
    { "DFW-40009" + ACTION      , "Veja o erro de base para a causa raiz e verifique os logs do processo para mais informações." },

    { "DFW-40010"       , "falha ao registrar o dump de diagnóstico do Java Flight Recorder" },

    { "DFW-40011"       , "Não é possível executar o dump {0} manualmente." },
    { "DFW-40011" + CAUSE       , "Não é possível executar manualmente os dumps projetados para execução síncrona durante a criação do incidente." },
    { "DFW-40011" + ACTION      , "Nenhuma outra ação é necessária." },

    { "DFW-40100"       , "falha ao criar o diretório-base de ADR {0}" },
    { "DFW-40100" + CAUSE       , "Ocorreu um erro ao tentar criar o diretório-base de ADR necessário para armazenar os dados do diagnóstico. Isso pode ocorrer devido a permissões de arquivo ou processo." },
    { "DFW-40100" + ACTION      , "Verifique se o processo tem permissão para criar o diretório." },

    { "DFW-40101"       , "Um incidente foi sinalizado com os seguintes fatos: {0}" },

    { "DFW-40102"       , "falha durante o processamento da regra do incidente {0}" },
    { "DFW-40102" + CAUSE       , "Ocorreu um erro durante o processamento das regras de incidente." },
    { "DFW-40102" + ACTION      , "Veja o erro de base para a causa raiz e verifique os logs do processo para mais informações." },

    { "DFW-40103"       , "falha ao executar o dump durante a criação do incidente {0}" },
    { "DFW-40103" + CAUSE       , "Ocorreu um erro durante a execução de um dump de diagnóstico." },
    { "DFW-40103" + ACTION      , "Veja o erro de base para a causa raiz e verifique os logs do processo para mais informações." },

    { "DFW-40104"       , "incidente {0} criado com a chave do problema \"{1}\"" },

    { "DFW-40105"       , "falha ao executar o dump {0} durante a criação do incidente {1}" },
    { "DFW-40105" + CAUSE       , "Ocorreu um erro durante a execução do dump." },
    { "DFW-40105" + ACTION      , "Veja o erro de base para a causa raiz e verifique os logs do processo para mais informações." },

    { "DFW-40106"       , "falha ao carregar o esquema de regras de diagnóstico {0}" },
    { "DFW-40106" + CAUSE       , "Não foi possível carregar o esquema de regras de diagnóstico." },
    { "DFW-40106" + ACTION      , "Verifique se o esquema especificado existe e é legível." },

    { "DFW-40107"       , "falha ao fazer parse das regras de diagnóstico" },
    { "DFW-40107" + CAUSE       , "As regras de diagnóstico não se conformam ao esquema." },
    { "DFW-40107" + ACTION      , "Corrija o XML de regras de diagnóstico para tornar as regras válidas." },

    { "DFW-40108"       , "documento das regras de diagnóstico inválido" },
    { "DFW-40108" + CAUSE       , "O documento de regras de diagnóstico tem conteúdo inválido." },
    { "DFW-40108" + ACTION      , "Veja o erro de base para a causa raiz e verifique os logs do processo para mais informações." },

    { "DFW-40109"       , "falha ao gravar e registrar o arquivo readme do incidente {0} com ADR" },
    { "DFW-40109" + CAUSE       , "Ocorreu um problema durante o registro do arquivo Readme. Isso não impacta os dados do dump de diagnóstico associado." },
    { "DFW-40109" + ACTION      , "Verifique se o processo de gravação do arquivo Readme tem privilégios suficientes." },

    { "DFW-40110"       , "falha no parse da saída XML ADRCI" },
    { "DFW-40110" + CAUSE       , "Não foi possível fazer parse do XML retornado pelo comando de incidentes de exibição do ADRCI." },
    { "DFW-40110" + ACTION      , "Verifique os logs do processo para mais informações." },

    { "DFW-40111"       , "falha ao determinar o id e o caminho do incidente da saída de adrci \"{0}\"" },
    { "DFW-40111" + CAUSE       , "Houve um erro ao executar o comando para criar um incidente usando ADRCI." },
    { "DFW-40111" + ACTION      , "Certifique-se de que a ferramenta da linha de comando \"adrci\" pode ser executada da linha de comando." },

    { "DFW-40112"       , "falha ao executar os comandos adrci \"{0}\"" },
    { "DFW-40112" + CAUSE       , "Ocorreu um erro ao executar os comandos adrci. Os seguintes erros foram encontrados \"{0}\"" },
    { "DFW-40112" + ACTION      , "Certifique-se de que a ferramenta da linha de comando \"adrci\" pode ser executada da linha de comando." },

    { "DFW-40113"       , "falha ao executar os comandos adrci. adrci retornou \"{0}\"" },
    { "DFW-40113" + CAUSE       , "Ocorreu um erro ao executar os comandos adrci." },
    { "DFW-40113" + ACTION      , "Certifique-se de que a ferramenta da linha de comando \"adrci\" pode ser executada da linha de comando." },

    { "DFW-40114"       , "O ID do Produto ADR excede o tamanho máximo {0}." },
    { "DFW-40114" + CAUSE       , "O ID do Produto ADR fornecido é muito grande." },
    { "DFW-40114" + ACTION      , "O ID do Produto ADR será truncado automaticamente. Nenhuma outra ação é necessária." },

    { "DFW-40115"       , "O ID da Instância do ADR excede o tamanho máximo {0}." },
    { "DFW-40115" + CAUSE       , "O ID da Instância do ADR fornecido é muito grande." },
    { "DFW-40115" + ACTION      , "O ID da Instância do ADR será truncado automaticamente. Nenhuma outra ação é necessária." },

    { "DFW-40116"       , "falha ao criar incidente" },
    { "DFW-40116" + CAUSE       , "Ocorreu um erro durante a criação de um incidente." },
    { "DFW-40116" + ACTION      , "Veja o erro base para a causa raiz e verifique os logs de processo para mais informações." },

    { "DFW-40117"       , "Nome do fato inválido \"{0}\" especificado para a regra \"{1}\"" },
    { "DFW-40118"       , "A criação do incidente ADR está desativada; incidente não criado." },

    { "DFW-40119"       , "o arquivo {0} não pode ser adicionado ao incidente {1} porque ele excede o tamanho máximo de nome de arquivo de {2} caracteres" },
    { "DFW-40119" + CAUSE       , "O tamanho do nome do arquivo especificado excede o máximo permitido pelo ADR." },
    { "DFW-40119" + ACTION      , "Especifique um nome de arquivo cujo tamanho não exceda o tamanho máximo permitido." },

    { "DFW-40120"       , "falha ao inicializar o filtro de log de detecção de incidentes" },

    { "DFW-40121"       , "falha ao criar incidente a partir da notificação WLDF" },

    { "DFW-40122"       , "O incidente {0} não existe" },
    { "DFW-40123"       , "o arquivo {0} não está registrado com o incidente {1}" },
    { "DFW-40123" + CAUSE       , "O nome de arquivo especificado não está associado ao incidente" },
    { "DFW-40123" + ACTION      , "Especifique o nome de um arquivo que esteja registrado com o incidente" },

    { "DFW-40124"       , "falha ao adicionar o arquivo {0} ao incidente {1}" },

    { "DFW-40125"       , "Inundação do incidente controlada com a Chave do Problema \"{0}\"" },
    { "DFW-40126"       , "não foi possível criar o incidente com a Chave do Problema \"{0}\" em decorrência da falta de espaço disponível em disco para os incidentes; o máximo configurado é {1} bytes e o usado é {2} bytes" },
    { "DFW-40127"       , "incidente filtrado com a Chave do Problema \"{0}\"" },
    { "DFW-40128"       , "Padrão de filtro da Chave do Problema \"{0}\" inválido" },
    { "DFW-40129"       , "falha ao fazer parse da consulta de incidente \"{0}\"" },

    { "DFW-40130"       , "falha ao carregar o arquivo de regras personalizadas \"{0}\": {1}" },
    { "DFW-40131"       , "a versão dos binários de ADR em uso não é compatível com os arquivos de dados de ADR existentes; fazendo o backup de dados existentes de {0} para {1}" },

    { "DFW-40200"       , "falha ao carregar o esquema de configuração de diagnóstico {0}" },
    { "DFW-40200" + CAUSE       , "Não foi possível carregar o esquema de configuração de diagnóstico. Consulte a exceção básica para obter causa-raiz." },
    { "DFW-40200" + ACTION      , "Verifique se o esquema especificado existe e é legível." },

    { "DFW-40201"       , "falha ao fazer parse da configuração de diagnóstico" },
    { "DFW-40201" + CAUSE       , "O documento de configuração de diagnóstico não é compatível com o esquema." },
    { "DFW-40201" + ACTION      , "Corrija o XML de configuração de diagnóstico para tornar a configuração válida." },

    { "DFW-40202"       , "falha ao criar XML da configuração de diagnóstico" },

    { "DFW-40203"       , "falha na inicialização do contexto de segurança de diagnóstico" },

    { "DFW-40204"       , "caminho do ADR Home inválido {0}" },
    { "DFW-40204" + CAUSE       , "O ADR Home especificado não é um caminho válido." },
    { "DFW-40204" + ACTION      , "Especifique um caminho válido do ADR Home no formato diag/<productType>/<productId>/<instanceId>" },

    { "DFW-40205"       , "falha ao carregar arquivo de configuração de framework de diagnóstico {0}; a configuração padrão será usada." },
    { "DFW-40206"       , "falha ao registrar o arquivo de regras de diagnóstico {0}" },
    { "DFW-40207"       , "Falha ao obter o nome da Célula do WebSphere para usar como Id do Produto ADR; assumindo como padrão 'célula'" },
    { "DFW-40208"       , "falha ao definir o handler de exceção não detectado padrão" },
    { "DFW-40209"       , "Não é possível configurar o dump SYNCHRONOUS {0} para amostragem" },
    { "DFW-40210"       , "Não é permitido configurar {0} para amostragem" }
  };
  /**
   * ResourceBundle.getBundle creates bundle classes by reflection through a public no-argument
   * constructor, so this constructor must stay public and take no parameters. It does no work,
   * because all content lives in the static table.
   */
  public DiagnosticsResourceBundle_pt_BR() {
  }
  /**
   * ListResourceBundle calls this method when it builds its lookup map, at the first key lookup,
   * and the resulting map answers later lookups. The method simply exposes the static table, so
   * any entry added to contents becomes reachable here without further changes.
   */
  public Object[][] getContents() {
    // Returns the same shared array object on every call rather than building a new one. Since the
    // superclass copies the pairs into its own map when loading, later lookups read from that map
    // and not from this array.
    return contents;
  }
}
