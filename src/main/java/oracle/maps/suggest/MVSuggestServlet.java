package oracle.maps.suggest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import oracle.maps.suggest.util.TenantInfo;

/**
 * Suggests data layers by name. The layers are indexed from the tenants' repository folders,
 * where uploaded layers are stored; an upload asks for the index to be rebuilt.
 * <p>
 * Init parameters: <code>repositoryFolder</code>, the folder holding one sub-folder per tenant
 * (default: mvsuggest in the temporary folder), and <code>tenants</code>, a comma-separated list of
 * <code>tenantId=jndiDataSourceName</code>.
 * <p>
 * GET with parameter <code>q</code> answers a JSON array of the names of indexed layers that
 * start with q, ignoring case.
 */
public class MVSuggestServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    private static final ObjectMapper mapper = new ObjectMapper();

    private static String repositoryFolder =
            System.getProperty("java.io.tmpdir") + File.separator + "mvsuggest";
    private static ArrayList<TenantInfo> tenants = new ArrayList<TenantInfo>();

    private static TreeSet<String> layerNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private static volatile boolean indexStale = true;

    @Override
    public void init() throws ServletException {
        String folder = getInitParameter("repositoryFolder");
        if (folder != null && !folder.trim().isEmpty()) {
            repositoryFolder = folder.trim();
        }
        ArrayList<TenantInfo> list = new ArrayList<TenantInfo>();
        String tenantParam = getInitParameter("tenants");
        if (tenantParam != null) {
            for (String entry : tenantParam.split(",")) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    list.add(new TenantInfo(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim()));
                }
            }
        }
        tenants = list;
        forceIndexRebuild();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (indexStale) {
            forceIndexRebuild();
        }
        String q = request.getParameter("q");
        ArrayNode result = mapper.createArrayNode();
        synchronized (MVSuggestServlet.class) {
            for (String name : layerNames) {
                if (q == null || name.toLowerCase().startsWith(q.toLowerCase())) {
                    result.add(name);
                }
            }
        }
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().print(result.toString());
    }

    public static String getTenantsRepositoryFolder() {
        return repositoryFolder;
    }

    public static ArrayList<TenantInfo> getTenantInfoList() {
        return tenants;
    }

    /**
     * Marks the index out of date; it is rebuilt before the next suggestion is answered.
     */
    public static void requestIndexRebuild() {
        indexStale = true;
    }

    /**
     * Rebuilds the index at once from the layer descriptions (*.info) in the tenants' folders.
     */
    public static synchronized void forceIndexRebuild() {
        indexStale = false; // before listing, so a request made during the scan stays set
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        File[] tenantFolders = new File(repositoryFolder).listFiles(File::isDirectory);
        if (tenantFolders != null) {
            for (File tenant : tenantFolders) {
                File[] infos = tenant.listFiles((dir, n) -> n.endsWith(".info"));
                if (infos == null) {
                    continue;
                }
                for (File info : infos) {
                    try {
                        JsonNode node = mapper.readTree(info);
                        if (node.hasNonNull("name")) {
                            names.add(node.get("name").asText());
                        }
                    } catch (IOException ex) {
                        log.warning("Cannot read layer description " + info);
                    }
                }
            }
        }
        synchronized (MVSuggestServlet.class) {
            layerNames = names;
        }
    }
}
