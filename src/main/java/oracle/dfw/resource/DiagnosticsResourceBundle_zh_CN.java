/*
 * Supplies Simplified Chinese text for diagnostic framework messages as a ListResourceBundle, so
 * the standard ResourceBundle lookup can pick it for the zh_CN locale. The single static table
 * pairs each message ID, such as DFW-40004, with its translated text. Many IDs also have companion
 * entries whose keys add -CAUSE or -ACTION to the ID. getContents hands that table to
 * ListResourceBundle, which builds its key lookup from it the first time a key is requested.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by adding the locale suffix _zh_CN to the base bundle
 * name and creates it reflectively, so the class must stay public and keep this exact name. Keys
 * missing from this table are searched for in parent bundles for broader locales. A key found
 * nowhere makes getString throw MissingResourceException.
 */
public class DiagnosticsResourceBundle_zh_CN extends ListResourceBundle
    implements DiagnosticsMessageKeys {

    /**
     * Empty public no-argument constructor, which the reflective creation in
     * ResourceBundle.getBundle needs; all data lives in the static table, so each instance has
     * nothing of its own to set up.
     */
    public DiagnosticsResourceBundle_zh_CN() {
   }

    /**
     * Returns the same static array on every call rather than building a new one.
     * ListResourceBundle copies the pairs into its own hash map on the first lookup, so later
     * edits to the array are not seen by that instance. A null key or value in any row makes that
     * load throw NullPointerException.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Suffix added to a message ID to form the key of its cause text; for example "DFW-40004" +
     * CAUSE becomes the key "DFW-40004-CAUSE". Because the suffix is a constant, each such key is
     * a compile-time constant string.
     */
    private static final String CAUSE = "-CAUSE";
    /**
     * Suffix for the key of the suggested action text, used the same way as CAUSE: "DFW-40005" +
     * ACTION becomes "DFW-40005-ACTION". Only some IDs have these entries. DFW-40000, for
     * instance, has neither, so a request for its cause falls through to parent bundles.
     */
    private static final String ACTION = "-ACTION";
    /**
     * Each row is a two-element {key, value} pair, grouped by ID range: 400xx for dumps, 401xx for
     * the diagnostics module and incidents, 402xx for diagnostic configuration. Values keep
     * positional placeholders such as {0} and {1} as literal text, and the caller fills them when
     * it formats the message. If a key is removed from this table, zh_CN lookups for it fall back
     * to a parent bundle.
     */
    static final Object[][] contents =
    {
        { "oracle.core.ojdl.logging.MessageIdKeyResourceBundle", "" },
        { "DFW-40000", "诊断转储 {0} 已在系统范围内注册。" },
        { "DFW-40001", "诊断转储 {0} 已在应用程序 {1} 的范围内注册。" },
        { "DFW-40003", "执行诊断转储 {0}" },
        { "DFW-40004", "请求的诊断转储 {0} 未知。" },
        { "DFW-40004" + CAUSE, "诊断转储 {0} 尚未注册或指定的名称不正确。" },
        { "DFW-40004" + ACTION, "请确保指定了有效的转储名称。" },
        { "DFW-40005", "未指定必需的转储参数 {0}。" },
        { "DFW-40005" + CAUSE, "在未指定所有必需参数的情况下, 发出了执行转储的请求。" },
        { "DFW-40005" + ACTION, "请确保指定了所有必需的参数。" },
        { "DFW-40006", "忽略转储参数 {0}, 因为没有为诊断转储 {1} 定义该参数" },
        { "DFW-40006" + CAUSE, "转储不接受指定的参数。" },
        { "DFW-40006" + ACTION, "请确保仅指定了转储定义的参数。" },
        { "DFW-40007", "诊断转储参数 {0} 的类型应为 {1}。" },
        { "DFW-40007" + CAUSE, "指定参数的类型错误。" },
        { "DFW-40007" + ACTION, "请确保参数的类型正确。" },
        { "DFW-40008", "无法执行诊断转储 {0}" },
        { "DFW-40008" + CAUSE, "执行转储的过程中出错。" },
        { "DFW-40008" + ACTION, "有关详细信息, 请查看进程日志。" },
        { "DFW-40009", "未能创建转储文件" },
        { "DFW-40009" + CAUSE, "创建转储文件时出错" },
        { "DFW-40009" + ACTION,
          "有关根本原因, 请参阅基本错误; 有关详细信息, 请查看进程日志。" },
        { "DFW-40010", "未能注册 Java 飞行记录器诊断转储" },
        { "DFW-40011", "无法手动执行转储{0}。" },
        { "DFW-40011" + CAUSE,
          "无法手动执行设计为在意外事件创建期间同步运行的转储。" },
        { "DFW-40011"+ ACTION,
          "无需进一步操作。" },
        // Diagnostics module messages.
       //------------------------------------------------------------------------------------------------
        { "DFW-40100", "无法创建 ADR 基目录 {0}" },
        { "DFW-40100" + CAUSE,
        	"尝试创建存储捕获的诊断数据所需的 ADR 基目录时出错。这可能是由于文件或进程权限问题造成的。" },
        { "DFW-40100" + ACTION,
        	"检查该进程是否有权创建目录。" },
        { "DFW-40101", "意外事件已标记意外事件事实: {0}" },
        { "DFW-40102", "意外事件 {0} 的意外事件规则处理失败" },
        { "DFW-40102" + CAUSE,
        	"意外事件规则处理期间出错。" },
        { "DFW-40102" + ACTION,
        	"有关根本原因, 请参阅基本错误; 有关详细信息, 请查看进程日志。" },
        { "DFW-40103",
        	"无法在创建意外事件 {0} 期间执行转储" },
        { "DFW-40103" + CAUSE,
        	"执行诊断转储的过程中出错。" },
        { "DFW-40103" + ACTION,
        	"有关根本原因, 请参阅基本错误; 有关详细信息, 请查看进程日志。" },
        { "DFW-40104",
        	"使用问题关键字 \"{1}\" 创建了意外事件 {0}" },
        { "DFW-40105",
        	"无法在创建意外事件 {1} 期间执行转储 {0}" },
        { "DFW-40105" + CAUSE,
        	"执行转储的过程中出错。" },
        { "DFW-40105" + ACTION,
        	"有关根本原因, 请参阅基本错误; 有关详细信息, 请查看进程日志。" },
        { "DFW-40106",
        	"无法加载诊断规则方案 {0}" },
        { "DFW-40106" + CAUSE,
        	"无法加载诊断规则方案。" },
        { "DFW-40106" + ACTION,
        	"请确保指定的方案存在并且是可读。" },
        { "DFW-40107",
        	"无法对诊断规则进行语法分析" },
        { "DFW-40107" + CAUSE,
        	"诊断规则不符合方案。" },
        { "DFW-40107" + ACTION,
        	"修复诊断规则 XML 以使规则有效。" },
        { "DFW-40108",
        	"诊断规则文档无效" },
        { "DFW-40108" + CAUSE,
        	"诊断规则文档具有无效的内容。" },
        { "DFW-40108" + ACTION,
        	"有关根本原因, 请参阅基本错误; 有关详细信息, 请查看进程日志。" },
        { "DFW-40109",
        	"无法将意外事件 {0} 自述文件写入和注册到 ADR" },
        { "DFW-40109" + CAUSE,
        	"注册自述文件的过程中出现问题。这不会影响相关联的诊断转储数据。" },
        { "DFW-40109" + ACTION,
        	"确保写入自述文件的进程具有足够的权限。" },
        { "DFW-40110",
        	"未能对 ADRCI XML 输出进行语法分析" },
        { "DFW-40110" + CAUSE,
        	"无法对 ADRCI 显示意外事件命令返回的 XML 进行语法分析。" },
        { "DFW-40110" + ACTION,
        	"有关详细信息, 请查看进程日志。" },
        { "DFW-40111",
        	"无法从 adrci 输出 \"{0}\" 确定意外事件 ID 和路径" },
        { "DFW-40111" + CAUSE,
        	"使用 ADRCI 执行命令以创建意外事件时出错。" },
        { "DFW-40111" + ACTION,
        	"请确保可以从命令行执行命令行工具 \"adrci\"。" },
        { "DFW-40112",
        	"无法执行 adrci 命令 \"{0}\"" },
        { "DFW-40112" + CAUSE,
        	"执行 adrci 命令时出错; 找到以下错误 \"{0}\"" },
        { "DFW-40112" + ACTION,
        	"请确保可以从命令行执行命令行工具 \"adrci\"。" },
        { "DFW-40113",
        	"无法执行 adrci 命令; adrci 返回了 \"{0}\"" },
        { "DFW-40113" + CAUSE,
        	"执行 adrci 命令时出错。" },
        { "DFW-40113" + ACTION,
        	"请确保可以从命令行执行命令行工具 \"adrci\"。" },
        { "DFW-40114",
        	"ADR 产品 ID 超出了最大长度 {0}。" },
        { "DFW-40114" + CAUSE,
        	"指定的 ADR 产品 ID 太长。" },
        { "DFW-40114" + ACTION,
        	"ADR 产品 ID 将自动截断。无需进一步的操作。" },
        { "DFW-40115",
        	"ADR 实例 ID 超出了最大长度 {0}。" },
        { "DFW-40115" + CAUSE,
        	"指定的 ADR 实例 ID 太长。" },
        { "DFW-40115" + ACTION,
        	"ADR 实例 ID 将自动截断。无需进一步的操作。" },
        { "DFW-40116",
        	"未能创建意外事件" },
        { "DFW-40116" + CAUSE,
        	"在创建意外事件时出错。" },
        { "DFW-40116" + ACTION,
        	"有关根本原因, 请参阅基本错误; 有关详细信息, 请查看进程日志。" },
        { "DFW-40117",
        	"为规则 \"{1}\" 指定的事实名 \"{0}\" 无效" },
        { "DFW-40118",
        	"ADR 意外事件创建已禁用; 未创建意外事件。" },
        { "DFW-40119",
        	"无法将文件 {0} 添加到意外事件 {1} 中, 因为该文件超出了 {2} 个字符的最大文件名长度" },
        { "DFW-40119" + CAUSE,
        	"指定的文件名长度超出了 ADR 允许的最大长度。" },
        { "DFW-40119" + ACTION,
        	"请指定一个长度不超出最大允许长度的文件名。" },
        { "DFW-40120",
            "未能初始化意外事件检测日志过滤器" },
        { "DFW-40121",
                "未能从 WLDF 通知创建意外事件" },
        { "DFW-40122",
        	"意外事件 {0} 不存在" },
        { "DFW-40123",
            "文件 {0} 未注册到意外事件 {1}" },
            { "DFW-40123" + CAUSE,
                "指定的文件名未与意外事件关联" },
                { "DFW-40123" + ACTION,
                    "请指定注册到意外事件的文件的名称" },
         { "DFW-40124",
                "未能将文件 {0} 添加到意外事件 {1} 中" },
         { "DFW-40125",
                    "使用问题关键字 \"{0}\" 控制了意外事件涌进" },
         { "DFW-40126",
              "由于用于意外事件的可用磁盘空间不足, 因此无法创建具有问题关键字 \"{0}\" 的意外事件; 已配置的最大磁盘空间为 {1} 字节, 已用磁盘空间为 {2} 字节" },
         { "DFW-40127",
                       "使用问题关键字 \"{0}\" 过滤了意外事件" },
         { "DFW-40128",
              "问题关键字过滤模式 \"{0}\" 无效" },
         { "DFW-40129",
              "无法对意外事件查询 \"{0}\" 进行语法分析" },
         { "DFW-40130",
         		"无法加载定制规则文件 \"{0}\": {1}" },
         { "DFW-40131",
                "正在使用的 ADR 二进制文件版本与现有 ADR 数据文件不兼容; 将现有数据从{0}备份到{1}" },

        // WLDF, DFW Diagnostic Configuration.
        //------------------------------------------------------------------------------------------------
        { "DFW-40200", "无法加载诊断配置方案 {0}" },
        { "DFW-40200" + CAUSE,
        	"无法加载诊断配置方案。请参阅基本异常错误以了解根本原因" },
        { "DFW-40200" + ACTION,
        	"请确保指定的方案存在并且是可读。" },
        { "DFW-40201", "无法对诊断配置进行语法分析" },
        { "DFW-40201" + CAUSE,
        	"诊断配置文档不符合该方案。" },
        { "DFW-40201" + ACTION,
        	"修复诊断配置 XML 以使配置有效。" },
        { "DFW-40202", "无法创建诊断配置 XML" },
        { "DFW-40203", "未能初始化诊断安全上下文" },
        { "DFW-40204", "ADR 主目录路径 {0} 无效" },
        { "DFW-40204" + CAUSE,
        	"指定的 ADR 主目录不是有效路径。" },
        { "DFW-40204" + ACTION,
        	"请指定形式为 diag/<productType>/<productId>/<instanceId> 的有效 ADR 主目录路径" },
        { "DFW-40205",
        	"未能加载诊断框架配置文件 {0}; 将使用默认配置。" },
        { "DFW-40206", "未能注册诊断规则文件 {0}" },
        { "DFW-40207",
        	"未能获取要用作 ADR 产品 ID 的 WebSphere 单元名称; 默认为 'cell'" },
        { "DFW-40208",
        	"设置默认未捕获异常处理程序时失败" },
        { "DFW-40209", "无法配置 SYNCHRONOUS 转储{0}进行采样" },
        { "DFW-40210", "不允许配置{0}进行采样" },
    };

}
