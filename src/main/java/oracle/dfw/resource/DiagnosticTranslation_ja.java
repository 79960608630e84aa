package oracle.dfw.resource;

import java.util.ListResourceBundle;

import oracle.dfw.common.DiagnosticsCategory;

/** Japanese strings for DFW */

public class DiagnosticTranslation_ja extends ListResourceBundle implements oracle.dfw.resource.DiagnosticConstants
{
  /**
   * ListResourceBundle gets all of this bundle's entries from this method; lookups through
   * getString, getObject and getKeys are answered from what it returns.
   */
  @Override
  public Object[][] getContents()
  {
    // This hands back the same static array on every call instead of building a new one.
    // ListResourceBundle reads the array once, when the bundle is first queried, and builds its
    // lookup table from it, so a change made to the array after that point is not seen by later
    // lookups.
    return contents;
  }

  static final Object[][] contents =
  {
    { "DFW_ARGUMENT_DESCRIPTOR",              "引数記述子" },                                //TRANSLATION: Argument Descriptor
    { "DFW_ARGUMENT_DESCRIPTORS",             "引数記述子" },                                //TRANSLATION: Argument Descriptors
    { "DFW_ARGUMENTS",                        "ARGUMENTS" },                                //TRANSLATION: Arguments
    { "DFW_APPLICABLE_TOPOLOGY_NODE_TYPES",   "APPLICABLE TOPOLOGY NODE TYPES" },           //TRANSLATION: Applicable Topology Node Types
    { "DFW_APPLICABLE_TOPOLOGY_NODES",        "APPLICABLE TOPOLOGY NODES" },                //TRANSLATION: Applicable Topology Nodes
    { "DFW_DESCRIPTION",                      "DESCRIPTION" },                               //TRANSLATION: Description
    { "DFW_DUMP_DESCRIPTOR",                  "ダンプ記述子" },                              //TRANSLATION: Dump Descriptor
    { "DFW_INCIDENT",                         "インシデント" },                              //TRANSLATION: Incident
    { "DFW_INCIDENT_SUMMARY",                 "インシデント・サマリー" },                    //TRANSLATION: Incident Summary
    { "DFW_NAME",                             "NAME" },                                     //TRANSLATION: Name
    { "DFW_SYNOPSIS",                         "SYNOPSIS" },                                 //TRANSLATION: Synopsis
    { "DFW_TYPE",                             "TYPE" },                                     //TRANSLATION: Type

    { "DFW_JFRDUMP_DESCRIPTION",              "アクティブなJRockitフライト・レコーディングをダンプします。" }, //TRANSLATION: Dump active JRockit flight recording.

    { "DFW_ECIDCTX_ECID_ARG",                 "ダンプする実行コンテキスト識別子" },          //TRANSLATION: Execution Context ID to dump.
    { "DFW_ECIDCTX_DESCRIPTION",              "特定の実行コンテキスト識別子を指定した場合、それに関連するデータがダンプされます。それ以外の場合、すべての使用可能な実行コンテキスト識別子に関連するデータがダンプされます。" }, //TRANSLATION: If supplied with a specific execution context ID, then data relative to the ExecutionContext is dumped. Otherwise, data for all active execution context IDs is dumped.

    { "DFW_THREADS_DESCRIPTION",              "JVM内で実行されるスレッド、およびスレッドのフル・ダンプ実行に関するサマリー統計をダンプします。" }, //TRANSLATION: Dump thread and full thread dump execution statistical summary for threads being executed in the JVM.
    { "DFW_THREADS_TIMING_ARG",               "Javaスレッド・タイミング情報" },               //TRANSLATION: Java Thread timing information.
    { "DFW_THREADS_CONTEXT_ARG",              "Javaスレッド実行コンテキスト情報" },           //TRANSLATION: Java Thread execution context information.
    { "DFW_THREADS_PROGRESSIVE_ARG",          "Javaプログレッシブ・スレッド・ダンプ" },       //TRANSLATION: Java Progressive Thread Dump.
    { "DFW_THREADS_STACKTRACE_DEPTH_ARG",     "スタック・トレースの最大深さ" },               //TRANSLATION: Maximum depth of the stack trace.
    { "DFW_THREADS_SAMETHRGRP_ARG",           "executeDumpスレッドの同一グループのJavaスレッドをダンプします" }, //TRANSLATION: Dump Java Threads within the same thread group as the executeDump thread.
    { "DFW_THREADS_THRESHOLD_ARG",            "プログレッシブ・スレッド・ダンプしきい値増分(ミリ秒)" }, //TRANSLATION: Progressive Thread Dump Threshold increment in milliSeconds
    { "DFW_THREADS_EXTERNAL_ARG",             "デフォルト構成を上書きし、スレッド・ダンプに外部JVMユーティリティを使用します" }, //TRANSLATION: Overwrite default configuration and use external JVM utility for thread dump.
    { "DFW_THREADS_IDS_ARG",                  "関連スレッドがダンプされる宛先のスレッドIDのカンマ区切りリスト。" }, //TRANSLATION: Comma separated list of the destination thread IDs where the relative threads are dumped.
    { "DFW_THREADS_EVENT_ARG",                "DMSイベント・スタックとセンサー情報" },        //TRANSLATION: DMS Event Stack and Sensor information.

    { "DFW_WLDF_DESCRIPTION",                 "WLDF (WebLogic診断フレームワーク)サーバー・イメージ・ダンプをダンプします。" }, //TRANSLATION: Dump WLDF (WebLogic Diagnostic Framework) Server Image Dump.

    { "DFW_CLASSHISTOGRAM_DESCRIPTION",       "JVMベンダーごとに出力の異なるJVMクラス・ヒストグラムをダンプします。" }, //TRANSLATION: Dump JVM Class Histogram for which the output may vary for each JVM vendor.
    { "DFW_CLASSHISTOGRAM_MODE_ARG",          "Javaクラス・ヒストグラム・モード: CLASSHISTOGRAMまたはHEAP (デフォルトはCLASSHISTOGRAM)" }, //TRANSLATION: Java Class Histogram Mode: CLASSHISTOGRAM or HEAP (default is CLASSHISTOGRAM)

    { "DFW_DMS_METRICS_DESCRIPTION",          "DMS(ダイナミック・モニタリング・サービス)メトリックをダンプします。" }, //TRANSLATION: Dump the DMS (Dynamic Monitoring Service) Metrics.
    { "DFW_DMS_CONFIGURATION_DESCRIPTION",    "DMS(ダイナミック・モニタリング・サービス)構成をダンプします。" }, //TRANSLATION: Dump the DMS (Dynamic Monitoring Service) Configuration.
    { "DFW_HTTP_REQUESTS_DESCRIPTION",        "現在アクティブなHTTPリクエストのサマリーをダンプします。" }, //TRANSLATION: Dump a summary of the HTTP requests currently active.
    { "DFW_HTTP_REQUESTS_NOTRACK",            "HTTPリクエストはトラッキングされていません。HTTPリクエストのトラッキングを有効にするには、dms_config.xmlでDMS oracle.dms.event.HTTPRequestTrackerDestinationを有効にします。" }, //TRANSLATION: HTTP Requests are not tracked, to enable HTTP Request tracking, enable Dms oracle.dms.event.HTTPRequestTrackerDestination in dms_config.xml
    { "DFW_HTTP_REQUESTS_ECID_ARG",           "ダンプするHTTPリクエストの実行コンテキスト識別子" }, //TRANSLATION: Execution Context ID for the HTTP Requests to Dump.
    { "DFW_DMS_METRICS_DUMP_ARG",             "ダンプ量" },                                  //TRANSLATION: Amount of dump.
    { "DFW_DMS_METRICS_FORMAT_ARG",           "ダンプ出力の形式; rawまたはxml" },            //TRANSLATION: Format for dump output; raw or xml.
    { "DFW_DMS_METRICS_NOUN_TYPE_ARG",        "DMSナウンのタイプ" },                         //TRANSLATION: DMS Noun Type.
    { "DFW_DMS_METRICS_NAME_ARG",             "DMSナウンまたはメトリックの名前" },           //TRANSLATION: DMS Noun or Metrics Name.
    { "DFW_DMS_METRICS_SERVER_ARG",           "サーバー名" },                                //TRANSLATION: Server Name.

    { "DFW_ONS_DESCRIPTION",                  "Oracle Notification Service(ONS)の状態と統計をダンプします。" }, //TRANSLATION: Dump Oracle Notification Service(ONS) state and stats.
    { "DFW_ONS_LOCAL_ARG",                    "ローカル診断またはファーム全体の診断のみを取得します。デフォルト設定はtrue(ローカル)です" }, //TRANSLATION: Get only local or farm diagnostics. Default is true (local).
    { "DFW_ONS_TIMEOUT_ARG",                  "レスポンス待機のタイムアウト時間(秒)。デフォルト設定は10です。" }, //TRANSLATION: Timeout value in seconds for response wait. Default is 10.
    { "DFW_ONS_COMPONENTS_ARG",               "取得する診断のコンポーネント。使用可能な値: {0}" }, //TRANSLATION: Components of diagnostics to get. Possible values: {0}

    { "DFW_DUMPSAMPLEARCHIVE_SAMPLENAME_ARG", "サンプリング用に現在構成されている診断ダンプの名前" }, //TRANSLATION: Name of the diagnostic dump currently configured for sampling.

    { "DFW_DUMPARCHIVE_DESCRIPTION",          "診断ダンプ・アーカイブをダンプします。" }, //TRANSLATION: DUMP DIAGNOSTIC DUMP ARCHIVE.

    { "DFW_INCIDENT_MANAGER_NOTIFICATION",    "診断インシデントが作成されたときに送信される通知" }, //TRANSLATION: Notfication sent when a diagnostic incident is created."
    { "DFW_INCIDENT_MANAGER_NOTIF_DESC",      "インシデント{0}が問題キー{1}で作成されました" }, //TRANSLATION: An incident has been created with an incident id of {0} and problem key of {1}

    { "DFW_WLST_NOT_CONNECTED",               "サーバーに接続されませんでした。このコマンドではサーバーへの接続が必要です。" }, //TRANSLATION: You were not connected to any server. This command requires a connection to a server.
    { "DFW_WLST_MISSING_ARGUMENT",            "このコマンドには引数\"{0}\"の値が必要です。" }, //TRANSLATION: You must supply the argument "{0}" for this command.
    { "DFW_WLST_MISSING_ARGUMENT_1",          "引数\"{0}\"には引数\"{1}\"の値が必要です。" }, //TRANSLATION: You must supply the argument "{1}" for the argument "{0}".
    { "DFW_WLST_UNEXPECTED_PARAM",            "引数\"{0}\"がこのコマンドで無効です。" }, //TRANSLATION: The parameter "{0}" is invalid for this command.
    { "DFW_WLST_EXECUTEDUMP_IO",              "{0}操作中にIOExceptionが発生しました。詳細はコマンド\"dumpStack()\"を使用してください。" }, //TRANSLATION: Non Recoverable IO Exception during {0}, use command "dumpStack()" for more details
    { "DFW_WLST_EXECUTEDUMP",                 "指定されたパラメータではダンプ情報が見つかりませんでした。" }, //TRANSLATION: Dump information not found for the supplied parameters.
    { "DFW_WLST_INCIDENT_MGR_DISABLED",       "サーバー\"{0}\"が見つからないか、インシデント管理が無効化されています。詳細はサーバー・ログを確認してください。" }, //TRANSLATION: Server "{0}" not found, or Incident Management disabled. Check server logs for further details.
    { "DFW_WLST_DESCRIBEDUMP_MSG",            "特定のダンプに関するヘルプにはdescribeDump(name='<dumpName>')コマンドを使用します。" }, //TRANSLATION: Use the command describeDump(name='<dumpName>') for help on a specific dump.
    { "DFW_WLST_WRONG_SERVER",                "\"{0}\"パラメータはこのサーバーで有効ではありません。ドメインMBeanServerは管理対象サーバー上で使用可能ではありません。AdminServerに接続してください。" }, //TRANSLATION: Connect to the Admin server instead of a managed server. The "{0}" parameter is not valid on this server. The domain MBeanServer is not available on managed servers.
    { "DFW_WLST_SERVER_NOT_FOUND",            "サーバー\"{0}\"が見つかりません。" }, //TRANSLATION: The server "{0}" could not be found.
    { "DFW_WLST_MORE_ARGUMENTS_NEED",         "このコマンド\"{0}\"には追加の引数が必要です。" }, //TRANSLATION: More arguments are needed for this command "{0}".
    { "DFW_WLST_MAN_SERVER",                  "管理対象サーバーに接続されています。サーバー名を指定するには、AdminServerに接続する必要があります。" }, //TRANSLATION: You are connected to a managed server. To specify a server name you need to connect to the AdminServer.
    { "DFW_WLST_UNSUPPORTED_SERVER",          "'server'パラメータはこのプラットフォームではサポートされていません。" },                                            //TRANSLATION: The 'server' parameter is not supported for this platform.

    { "DFW_WLST_ORACLEADMINSERVER_NOT_UP",    "このコマンドを使用するには、OracleAdminServer管理サーバーが稼働している必要があります。" }, //TRANSLATION: To use this command the OracleAdminServer Admin Server must be up and running.
    { "DFW_WLST_NO_INCIDENTS_FOUND",          "インシデントが見つかりません。" }, //TRANSLATION: No incidents Found.
    { "DFW_WLST_AGGREGATED_INCIDENT_NUMBER",  "集計インシデント\"{0}\"が作成されました。次のインシデントが含まれています:" }, //TRANSLATION: Aggregated incident "{0}" has been created with the following incidents:

    { "DFW_RELOAD_SUCCESS" ,                  "次のカスタム・ルール・ファイルが正常にリロードされました:" }, //TRANSLATION: The following custom rule files have been reloaded successfully:
    { "DFW_RELOAD_FAILURE" ,                  "次のカスタム・ルール・ファイルのリロードにエラー失敗しました:" }, //TRANSLATION: Error occurred while reloading the following custom rule files:

    { "DFW_DUMPMXBEAN_DESCRIPTION",                    "診断フレームワークのダンプ・マネージャMBeanは、診断ダンプを問合せおよび実行するための属性および操作を提供します" }, //TRANSLATION: The diagnostic framework dump manager mbean provides attributes and operations for querying and executing diagnostic dumps
    { "DFW_DUMPMXBEAN_GET_DUMP_PATH",                  "ダンプ出力の格納に使用した一時パス" },                                         //TRANSLATION: The temporary path used to store dump output
    { "DFW_DUMPMXBEAN_GET_SYS_DUMPS",                  "システムにスコープした診断ダンプのリスト" },                                   //TRANSLATION: List of diagnostic dumps scoped to the system
    { "DFW_DUMPMXBEAN_GET_APP_DUMPS",                  "指定されたアプリケーションにスコープしたダンプのリスト" },                     //TRANSLATION: List of dumps scoped to the specified application
    { "DFW_DUMPMXBEAN_GET_DUMP_CONTENTS",              "指定されたダンプ・ファイルを取得するためにストリーミングMBeanで使用できるトークンを戻します" }, //TRANSLATION: Returns a token which can be used with the streaming mbean to fetch the specified dump file
    { "DFW_DUMPMXBEAN_EXECUTE_DUMP",                   "指定された診断ダンプを実行します" },                                           //TRANSLATION: Executes the specified diagnostic dump
    { "DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT",          "指定された診断ダンプを実行して、指定されたインシデントにダンプ出力を追加します" }, //TRANSLATION: Executes the specified diagnostic dump and adds the dump output to the specified incident
    { "DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT_ADR",      "指定された診断ダンプを実行して、指定されたADRホーム内の指定されたインシデントにダンプ出力を追加します" }, //TRANSLATION: Executes the specified diagnostic dump and adds the dump output to the specified incident within the specified ADR Home

    { "DFW_INCIDENTMXBEAN_DESCRIPTION",                "診断フレームワークのインシデント・マネージャMBeanは、問題およびインシデントを管理するための属性および操作を提供します" }, //TRANSLATION: The diagnostic framework incident manager mbean provides attributes and operations for managing problems & incidents
    { "DFW_INCIDENTMXBEAN_ADD_INC_FILE",               "デフォルトのADRホームにある指定されたインシデントにファイルを追加します" }, //TRANSLATION: Adds a file to the specified incident in the default ADR Home
    { "DFW_INCIDENTMXBEAN_ADD_INC_FILE_ADR",           "指定されたADRホームにある指定されたインシデントにファイルを追加します" }, //TRANSLATION: Adds a file to the specified incident in the specified ADR home
    { "DFW_INCIDENTMXBEAN_CREATE_INCIDENT",            "キャプチャする診断のセットを決定するため、指定された情報を使用してインシデントを作成します" }, //TRANSLATION: Creates an incident, using the specified information, to determine the set of diagnostics to capture
    { "DFW_INCIDENTMXBEAN_CREATE_INCIDENT_ADR",        "キャプチャする診断のセットを決定するため、指定された情報を使用してインシデントを作成します。インシデントは指定されたADRホームに作成されます" }, //TRANSLATION: Creates an incident, using the specified information, to determine the set of diagnostics to capture. The incident is created in the specified ADR home
    { "DFW_INCIDENTMXBEAN_GET_ADR_BASE",               "ADRベースの場所" },                                                         //TRANSLATION: The location of the ADR base
    { "DFW_INCIDENTMXBEAN_GET_ADR_HOME",               "デフォルトのADRホームの場所" },                                             //TRANSLATION: The location of the default ADR home
    { "DFW_INCIDENTMXBEAN_GET_ADR_HOME_ABS_PATH",      "デフォルトのADRホームの場所(絶対パス)" },                                   //TRANSLATION: The location of the default ADR home (absolute path)
    { "DFW_INCIDENTMXBEAN_GET_ADR_HOMES",              "使用可能なADRホームのリスト" },                                             //TRANSLATION: List of ADR homes available
    { "DFW_INCIDENTMXBEAN_GET_ADR_HOMES_ABS_PATH",     "使用可能なADRホームのリスト(絶対パス)" },                                   //TRANSLATION: List of ADR homes available (absolute path)
    { "DFW_INCIDENTMXBEAN_GET_ADR_INSTANCE_ID",        "入力文字列を有効なADRインスタンスIDに変換します" },                         //TRANSLATION: Converts a input string into a valid ADR Instance ID
    { "DFW_INCIDENTMXBEAN_GET_ADR_ORACLE_HOME",        "ADRバイナリのアクセスに使用されているOracleホームの場所" },                //TRANSLATION: The location of the Oracle home used to access the ADR binaries
    { "DFW_INCIDENTMXBEAN_GET_ADR_PRODUCT_ID",         "入力文字列を有効なADR製品IDに変換します" },                                 //TRANSLATION: Converts a input string into a valid ADR product ID
    { "DFW_INCIDENTMXBEAN_GET_INCIDENT",               "デフォルトのADRホームにある、指定されたIDのインシデントを戻します" },       //TRANSLATION: Returns the incident with the specified id in the default ADR Home
    { "DFW_INCIDENTMXBEAN_GET_INCIDENT_ADR",           "指定されたADRホームにある、指定されたIDのインシデントを戻します" },           //TRANSLATION: Returns the incident with the specified id in the specified ADR Home
    { "DFW_INCIDENTMXBEAN_GET_INCIDENTS",              "デフォルトのADRホームにある、指定された問題IDに関連付けられたすべてのインシデントを戻します" }, //TRANSLATION: Returns all incidents associated with the specified problem id in the default ADR Home
    { "DFW_INCIDENTMXBEAN_GET_INCIDENTS_ADR",          "指定されたADRホームにある、指定された問題IDに関連付けられたすべてのインシデントを戻します" }, //TRANSLATION: Returns all incidents associated with the specified problem id in the specified ADR Home
    { "DFW_INCIDENTMXBEAN_GET_PROBLEM",                "デフォルトのADRホームにある、指定されたIDの問題を戻します" },                //TRANSLATION: Returns the problem with the specified id in the default ADR Home
    { "DFW_INCIDENTMXBEAN_GET_PROBLEM_ADR",            "指定されたADRホームにある、指定されたIDの問題を戻します" },                    //TRANSLATION: Returns the problem with the specified id in the specified ADR Home
    { "DFW_INCIDENTMXBEAN_GET_PROBLEMS",               "デフォルトのADRホームにあるすべての問題" },                                 //TRANSLATION: All problems in the default ADR Home
    { "DFW_INCIDENTMXBEAN_GET_PROBLEMS_ADR",           "指定されたADRホームにある、すべての問題を戻します" },                         //TRANSLATION: Returns all problems in the specified ADR Home
    { "DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS",      "指定されたインシデント・ファイルを取得するためにストリーミングMBeanで使用できるトークンを戻します" }, //TRANSLATION: Returns a token which can be used with the streaming mbean to fetch the specified incident file
    { "DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS_ADR",  "指定されたADRホームにある、指定されたインシデント・ファイルを取得するためにストリーミングMBeanで使用できるトークンを戻します" }, //TRANSLATION: Returns a token which can be used with the streaming mbean to fetch the specified incident file in the specified ADR Home
    { "DFW_INCIDENTMXBEAN_QUERY_INCIDENTS",            "指定された問合せ文字列を使用してインシデントを問い合せます" },               //TRANSLATION: Queries the incidents using the specified query string
    { "DFW_INCIDENTMXBEAN_GET_ZIPPED_INCIDENT",        "指定されたインシデントのzipを取得するためにストリーミングMBeanで使用できるトークンを戻します" }, //TRANSLATION: Returns a token which can be used with the streaming mbean to fetch the zip of the specified incident
    { "DFW_INCIDENTMXBEAN_RELOAD_CUSTOM_RULES",        "指定された名前の、またはすべてのカスタム診断ルールをリロードします" },       //TRANSLATION: Reloads the custom diagnosis rules with the specified names or all

    { "DFW_INCIDENTPROXYMXBEAN_DESCRIPTION",                    "診断フレームワークのインシンデント・マネージャMBeanは、ドメイン全体の問題およびインシデントを管理するための属性および操作を提供します" }, //TRANSLATION: The diagnostic framework incident manager mbean provides attributes and operations for managing problems & incidents for the whole domain
    { "DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE",                   "指定されたサーバーのデフォルトのADRホームにある、指定されたインシデントにファイルを追加します" }, //TRANSLATION: Adds a file to the specified incident in the default ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE_ADR",               "指定されたサーバーの指定されたADRホームにある、指定されたインシデントにファイルを追加します" }, //TRANSLATION: Adds a file to the specified incident in the specified ADR home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT",                "キャプチャする診断のセットを決定するため、指定された情報を使用して指定されたサーバーにインシデントを作成します" }, //TRANSLATION: Creates an incident, using the specified information, to determine the set of diagnostics to capture in the specified server
    { "DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT_ADR",            "キャプチャする診断のセットを決定するため、指定された情報を使用して指定されたサーバーにインシデントを作成します。インシデントは指定されたADRホームに作成されます" }, //TRANSLATION: Creates an incident, using the specified information, to determine the set of diagnostics to capture in the specified server. The incident is created in the specified ADR home
    { "DFW_INCIDENTPROXYMXBEAN_GET_ADR_HOMES",                  "すべてのサーバーのADRホームのリスト" },     //TRANSLATION: List of ADR homes for all servers
    { "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT",                   "指定されたサーバーのデフォルトのADRホームにある、指定されたIDのインシデントを戻します" }, //TRANSLATION: Returns the incident with the specified id in the default ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT_ADR",               "指定されたサーバーの指定されたADRホームにある、指定されたIDのインシデントを戻します" }, //TRANSLATION: Returns the incident with the specified id in the specified ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS",                  "指定されたサーバーのデフォルトのADRホームにある、指定された問題IDに関連付けられたすべてのインシデントを戻します" }, //TRANSLATION: Returns all incidents associated with the specified problem id in the default ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS_ADR",              "指定されたサーバーの指定されたADRホームにある、指定された問題IDに関連付けられたすべてのインシデントを戻します" }, //TRANSLATION: Returns all incidents associated with the specified problem id in the specified ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM",                    "指定されたサーバーのデフォルトのADRホームにある、指定されたIDの問題を戻します" }, //TRANSLATION: Returns the problem with the specified id in the default ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM_ADR",                "指定されたサーバーの指定されたADRホームにある、指定されたIDの問題を戻します" }, //TRANSLATION: Returns the problem with the specified id in the specified ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS",                   "各サーバーのデフォルトのADRホームにあるすべての問題を戻します" },             //TRANSLATION: Returns all problems in the default ADR Home of each server
    { "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_ADR",               "各サーバーの指定されたADRホームにあるすべての問題を戻します" },              //TRANSLATION: Returns all problems in the specified ADR Home of each server
    { "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER",            "指定されたサーバーのデフォルトのADRホームにあるすべての問題を戻します" },     //TRANSLATION: Returns all problems in the default ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER_ADR",        "指定されたサーバーの指定されたADRホームにあるすべての問題を戻します" },       //TRANSLATION: Returns all problems in the specified ADR Home of the specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS",          "指定されたサーバーのデフォルトのADRホームから、指定されたインシデント・ファイルを取得するためにストリーミングMBeanで使用できるトークンを戻します" }, //TRANSLATION: Returns a token which can be used with the streaming mbean to fetch the specified incident file from the default ADR Home of specified server
    { "DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS_ADR",      "指定されたサーバーの指定されたADRホームから、指定されたインシデント・ファイルを取得するためにストリーミングMBeanで使用できるトークンを戻します" }, //TRANSLATION: Returns a token which can be used with the streaming mbean to fetch the specified incident file from the specified ADR Home of specified server
    { "DFW_INCIDENTPROXYMXBEAN_QUERY_INCIDENTS",                "指定された問合せを使用してインシデントを問い合せます" },                      //TRANSLATION: Queries the incidents using the specified query
    { "DFW_INCIDENTPROXYMXBEAN_AGGREGATE_INCIDENTS",            "指定された問合せから戻されたインシデントを含む集計インシデントを作成します" }, //TRANSLATION: Creates an aggregated incident with the incidents returned from the specified query
    { "DFW_INCIDENTPROXYMXBEAN_AGGREGATE_SINGLE_INCIDENT",      "問合せが単一インシデントを戻しました。集計インシデントは、少なくとも2つのインシデントがある場合にのみ作成されます。" }, //TRANSLATION: The query returned a single incident. An aggregated incident is only created if there are at least two incidents.

    { "DFW_STREAMMBEAN_DESCRIPTION",            "診断フレームワークのストリーミングMBeanは、診断ダンプおよびインシデント・ファイルをストリーミングする方法を提供します" }, //TRANSLATION: The streaming mbean for the diagnostic framework provides a way to stream diagnostic dumps and incident files
    { "DFW_STREAMMBEAN_STREAM_OP",              "指定されたハンドルにストリーミング操作を実行します" },                   //TRANSLATION: Executes the streaming operation on the handle specified

    { "DFW_CONFIGMBEAN_DESCRIPTION",                                      "この構成MBeanは診断フレームワークを構成するための属性を提供します" },        //TRANSLATION: This configuration MBean provides attributes for configuring the diagnostic framework
    { "DFW_CONFIGMBEAN_INCIDENT_CREATION_ENABLED",                        "インシデント作成が有効/無効" },             //TRANSLATION: Incident creation enabled/disabled
    { "DFW_CONFIGMBEAN_INCIDENT_LOG_DETECTION_ENABLED",                   "インシデント・ログ・フィルタの検出が有効/無効" }, //TRANSLATION: Detection of incident log filters enabled/disabled
    { "DFW_CONFIGMBEAN_FLOOD_CONTROL_ENABLED",                            "インシデント・フラッド制御が有効/無効" },     //TRANSLATION: Incident flood control enabled/disabled
    { "DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_COUNT",                     "フラッド制御インシデント期間の設定により指定された期間内に同じ問題キーで発生する可能性があるインシデントの数" }, //TRANSLATION: Number of incidents which are likely to occur with the same problem key within the time period specified by flood control incident time period setting
    { "DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_TIME_PERIOD",               "フラッド制御の期間(分)" },                                               //TRANSLATION: Flood control time period in minutes
    { "DFW_CONFIGMBEAN_MAX_TOTAL_INCIDENT_SIZE",                          "アクティブなADRベースの下のすべてのインシデント用に確保する最大ディスク領域" }, //TRANSLATION: Maximum disk space allowed for all incidents under the active ADR base
    { "DFW_CONFIGMBEAN_MAX_TEMP_SIZE",                                    "すべてのマニュアル・ダンプ用に確保する最大一時ディスク領域" },      //TRANSLATION: Maximum temporary disk space allowed for all manual dumps
    { "DFW_CONFIGMBEAN_TEMP_CLEANUP_INTERVAL",                            "一時領域のクリーンアップ間隔" },                                        //TRANSLATION: The temp area cleanup interval
    { "DFW_CONFIGMBEAN_RESERVED_MEMORY_KB",                               "OutOfMemoryError発生時に解放される予約メモリー(KB)。" }, //TRANSLATION: The amount of reserved memory (in Kilobytes) freed when OutOfMemoryError is thrown.
    { "DFW_CONFIGMBEAN_USE_EXTERNAL_THREAD_COMMAND",                      "外部スレッド・ダンプ・コマンドの使用が有効/無効" },          //TRANSLATION: Use of external thread dump command enabled/disabled
    { "DFW_CONFIGMBEAN_DUMPSAMPLING_ENABLED",                             "診断ダンプ・サンプリングが有効/無効" },                        //TRANSLATION: The diagnostic dump sampling enabled/disabled
    { "DFW_CONFIGMBEAN_DUMPSAMPLING_IDLE_WHEN_HEALTHY",                   "ダンプ・サンプリングがアイドルであるか、システムのヘルスに基づいていません。" }, //TRANSLATION: The dump sampling idle or not based on the health of system
    { "DFW_CONFIGMBEAN_DUMPSAMPLING_HEALTHY_PERIOD",                      "システムのヘルスを判別するために使用される最小時間" },                  //TRANSLATION: The minimum time used to determine the health of system
    { "DFW_CONFIGMBEAN_DUMPSAMPLING_SET_ENABLED",                         "診断ダンプ・サンプリングの有効化/無効化" },                          //TRANSLATION: Enable/disable the diagnostic dump sampling
    { "DFW_CONFIGMBEAN_GET_DUMPSAMPLE",                                   "定期的サンプリング用に構成されている診断ダンプの記述子を取得します" }, //TRANSLATION: Get the descriptor for a diagnostic dump configured for periodic sampling
    { "DFW_CONFIGMBEAN_GET_DUMPSAMPLES",                                  "定期的サンプリング用に構成されている診断ダンプの記述子の配列を取得します" }, //TRANSLATION: Get the array of descriptors for diagnostic dumps configured for periodic sampling
    { "DFW_CONFIGMBEAN_ADD_DUMPSAMPLE",                                   "定期的サンプリング用の診断ダンプを追加します" },                   //TRANSLATION: Add a diagnostic dump for periodic sampling
    { "DFW_CONFIGMBEAN_UPDATE_DUMPSAMPLE",                                "定期的サンプリング用に構成されている診断ダンプを更新します" }, //TRANSLATION: Update a diagnostic dump that has been configured for periodic sampling
    { "DFW_CONFIGMBEAN_REMOVE_DUMPSAMPLE",                                "定期的サンプリング用に構成されている診断ダンプを削除します" },      //TRANSLATION: Delete a diagnostic dump configured for periodic sampling
    { "DFW_CONFIGMBEAN_DUMPSAMPLE_INFO",                                  "定期的サンプリング用の診断ダンプの記述子" },                       //TRANSLATION: Descriptor for a diagnostic dump for periodic sampling
    { "DFW_CONFIGMBEAN_DUMPSAMPLE_NAME",                                  "診断ダンプ・サンプリングの名前" },                      //TRANSLATION: The name of the diagnostic dump sampling
    { "DFW_CONFIGMBEAN_UNCAUGHT_EXCEPTION_ENABLED",                       "捕捉されない例外の検出が有効/無効" },             //TRANSLATION: Uncaught exception detection enabled/disabled
    { "DFW_CONFIGMBEAN_PROBLEM_KEY_FILTERS",                              "構成された問題キー・フィルタのセット" },                            //TRANSLATION: Gets the set of configured problem key filters
    { "DFW_CONFIGMBEAN_PROBLEM_KEY_FILTER_ID",                            "指定されたフィルタIDに関連付けられた問題キー・フィルタを取得します" }, //TRANSLATION: Get a problem key filter associated with the specified filter ID
    { "DFW_CONFIGMBEAN_REMOVE_PROBLEM_KEY_FILTER",                        "指定されたフィルタIDに関連付けられた問題キー・フィルタを削除します" }, //TRANSLATION: Remove a problem key filter associated with the specified filter ID
    { "DFW_CONFIGMBEAN_ADD_PROBLEM_KEY_FILTER",                           "新しい問題キー・フィルタを追加します。このフィルタは指定されたフィルタ・パターン(SOA-4500.*など)を持ち、追加されたフィルタのIDを戻します" }, //TRANSLATION: Adds a new problem key filter. This filter will hold the specified filter pattern (e.g. SOA-4500.*) and returns the ID for the filter added

    { DiagnosticsCategory.MEMORY.toString(),                            "メモリー" },               //TRANSLATION: MEMORY
    { DiagnosticsCategory.PERFORMANCE.toString(),                       "パフォーマンス" },         //TRANSLATION: PERFORMANCE
    { DiagnosticsCategory.CONFIGURATION.toString(),                     "構成" },                   //TRANSLATION: CONFIGURATION
    { DiagnosticsCategory.LOGGING.toString(),                           "ロギング" },               //TRANSLATION: LOGGING
    { DiagnosticsCategory.NETWORK.toString(),                           "ネットワーク" },           //TRANSLATION: NETWORK
    { DiagnosticsCategory.PROCESS.toString(),                           "プロセス" },               //TRANSLATION: PROCESS
    { DiagnosticsCategory.PORTS.toString(),                             "ポート" },                 //TRANSLATION: PORTS
    { DiagnosticsCategory.TIMEOUT.toString(),                           "タイムアウト" },           //TRANSLATION: TIMEOUT
    { DiagnosticsCategory.THREADS.toString(),                           "スレッド" },               //TRANSLATION: THREADS
    { DiagnosticsCategory.TOPOLOGY.toString(),                          "トポロジ" },               //TRANSLATION: TOPOLOGY
    { DiagnosticsCategory.OTHER.toString(),                             "その他" },                 //TRANSLATION: OTHER

    { "DFW_ARGUMENT_DESCRIPTOR_TYPE_FIELDS",                              new String[] { "名前",              "タイプ",     "説明" } }, //TRANSLATION: 'Name', 'Type', 'Description'

    { "DFW_COMPOSITE_DUMP_DESCRIPTOR_TYPE_FIELD_DESCRIPTIONS",            new String[] { "名前",              "説明", "タイプ",
                                                                                       "カテゴリ",          "必須引数",   "オプションの引数",
                                                                                       "適用可能なトポロジ・ノード", "適用可能なトポロジ・ノード・タイプ" } }, //TRANSLATION: 'Name', 'Description', 'Type', 'Category', 'Required Arguments', 'Optional Arguments', 'Applicable Topology Nodes', 'Applicable Topology Node Types'

    { "DFW_INCIDENT_COMPOSITE_TYPE_FIELD_DESCRIPTIONS",                   new String[] { "インシデントID",    "インシデント時刻", "エラー・メッセージ",
                                                                                       "インシデント・ソース", "実行コンテキスト識別子", "インシデント・ステータス",
                                                                                       "インシデントの説明", "問題キー", "影響"   }               }, //TRANSLATION: 'Incident Id', 'Incident Time', 'Error Message', 'Incident Source', 'Execution Context ID', 'Incident Status', 'Incident Description', 'Problem Key','Impact'

    { "DFW_INCIDENT_SUMMARY_COMPOSITE_TYPE_FIELD_DESCRIPTIONS",           new String[] { "インシデントID",    "インシデント時刻", "インシデント・ステータス", "問題キー" } }, //TRANSLATION: 'Incident Id', 'Incident Time', 'Incident Status', 'Problem Key'

    { "oracle.dfw.ADRBase_description",                                  "ADRベース・パス" }, //TRANSLATION: ADR Base Path
    { "oracle.dfw.ADRHome_description",                                  "ADRホーム" },     //TRANSLATION: ADR Home
    { "oracle.dfw.incidentId_description",                               "インシデントID" }, //TRANSLATION: Incident ID
    { "oracle.dfw.problemKey_description",                               "問題キー" },         //TRANSLATION: Problem Key
    { "oracle.dfw.appName_description",                                  "アプリケーション名" }, //TRANSLATION: Application Name
    { "oracle.dfw.dumpArguments_description",                            "ダンプ引数" },    //TRANSLATION: Dump Arguments

  };
}
