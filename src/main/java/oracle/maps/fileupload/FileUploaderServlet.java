/*
 * Accepts a multipart upload describing a data layer, collects its form fields and file parts into
 * a LayerData, checks it, and stores it for the tenant named in the request. Tenants resolve to a
 * JDBC data source name through MVSuggestServlet's tenant list. When a connection is obtained the
 * layer goes to the database through DBUtil; otherwise only the GLOBAL tenant falls back to files
 * under the tenants repository folder. After a successful store a search index rebuild is
 * requested or forced. Every outcome is reported as a status message from MGUtil, optionally
 * wrapped in a caller-named callback.
 */
package oracle.maps.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.maps.suggest.MVSuggestServlet;
import oracle.maps.suggest.repo.LayerData;
import oracle.maps.suggest.util.DBUtil;
import oracle.maps.suggest.util.MGUtil;
import oracle.maps.suggest.util.TenantInfo;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class FileUploaderServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");

    /**
     * Accepts a dotted chain of JavaScript-style identifiers, each optionally followed by one
     * numeric index, so "app.cb[2].done" matches while "alert(1)" or "a[b]" do not; sendResponse
     * wraps output only in callbacks that match.
     */
    private static final Pattern CALLBACK_PATTERN
            = Pattern.compile("[A-Za-z_$][\\w$]*(\\[\\d+\\])?(\\.[A-Za-z_$][\\w$]*(\\[\\d+\\])?)*");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests go through the same multipart parsing, so a GET without a multipart body
        // makes parseRequest fail and is answered with the 400 parse error.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        List<FileItem> items = null;
        LayerData data = null;
        String tenantId = null;
        boolean forceRebuild = false;
        Connection con = null;
        // callBack and con are declared outside the try so the catch blocks can still answer
        // through the callback and finally can close the connection; a failure before the callback
        // field has been read is answered unwrapped.
        String callBack = null;

        // This message is reported only when a JDBC name was found but no connection came back for
        // a tenant other than GLOBAL; the other paths overwrite it or send their own text.
        String currentError = "Error creating database connection.";
        try {
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());

            // Parse the request
            items = upload.parseRequest(request);
            data = new LayerData();
            // Parts are handled in request order, so a repeated field overwrites the earlier
            // value; both a fileName form field and a layerFile file part set the file name, and
            // the last one seen wins.
            for (FileItem curItem : items) {
                String fieldValue;
                String fieldName;
                if (curItem.isFormField()) {
                    fieldName = curItem.getFieldName();
                    fieldValue = curItem.getString();
                    if ("tenantId".equalsIgnoreCase(fieldName)) {
                        tenantId = fieldValue;
                    } else if ("name".equalsIgnoreCase(fieldName)) {
                        data.setName(fieldValue);
                    } else if ("fileName".equalsIgnoreCase(fieldName)) {
                        // A rejected name throws IOException, which the generic catch turns into a
                        // 500 "Error encountered while processing upload request." reply.
                        boolean validName = validateFileName(fieldValue);
                        if (validName) {
                            data.setFileName(fieldValue);
                        } else {
                            throw new IOException("Invalid file name specified.");
                        }
                    } else if ("format".equalsIgnoreCase(fieldName)) {
                        data.setFormat(fieldValue);
                    } else if ("description".equalsIgnoreCase(fieldName)) {
                        data.setDescription(fieldValue);
                    } else if ("forceIndexRebuild".equalsIgnoreCase(fieldName)) {
                        // Only "true" in any letter case gives true; any other text, or a missing
                        // field, leaves a plain rebuild request.
                        forceRebuild = Boolean.parseBoolean(fieldValue);
                    } else if ("callback".equalsIgnoreCase(fieldName)) {
                        callBack = fieldValue;
                    } else if ("layerFile".equalsIgnoreCase(fieldName)) {
                        // Layer content may also arrive as ordinary form text instead of a file
                        // part; it is decoded as UTF-8 like the file part.
                        data.setDataJson(curItem.getString("UTF-8"));
                    } else if ("configFile".equalsIgnoreCase(fieldName)) {
                        data.setConfigJson(curItem.getString("UTF-8"));
                    } else {
                        log.log(Level.INFO, "Invalid param received. Ignoring:{0}", fieldName);
                    }
                } else {
                    fieldName = curItem.getFieldName();
                    // FilenameUtils.getName drops any directory part sent by the client, so
                    // "C:\data\roads.json" becomes "roads.json" before the name is validated.
                    String fileName = FilenameUtils.getName(curItem.getName());
                    if ("layerFile".equalsIgnoreCase(fieldName)) {
                        boolean validName = validateFileName(fileName);
                        if (validName) {
                            data.setFileName(fileName);
                            data.setDataJson(curItem.getString("UTF-8"));
                        } else {
                            throw new IOException("Invalid file name specified.");
                        }
                    } else if ("configFile".equalsIgnoreCase(fieldName)) {
                        data.setConfigJson(curItem.getString("UTF-8"));
                    } else {
                        log.log(Level.INFO, "Invalid param received. Ignoring:{0}", fieldName);
                    }
                }
            }
            // With neither a name nor a file name given, both stay null and the LayerData check
            // decides.
            if (data.getName() == null) {
                // Since name was not provided, set it to the file name.
                data.setName(data.getFileName());
            }
            // When LayerData rejects the collected values the request ends here with a 500 reply,
            // before any tenant lookup, storage or rebuild.
            if (!data.validate()) {
                currentError = "Invalid data uploaded.";
                sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, currentError), callBack);
                return;
            }

            // A request without a tenantId is treated as the GLOBAL tenant.
            if (tenantId == null) {
                tenantId = "GLOBAL";
            }
            // The lookup ignores letter case; when no tenant matches, con stays null and
            // currentError becomes "Unknown tenant ID.".
            String jdbc = getJDBCForTenant(tenantId);
            if (jdbc != null) {
                con = DBUtil.getConnection(jdbc);
            } else {
                currentError = "Unknown tenant ID.";
            }

            // GLOBAL falls back to the file system whether no data source name was found or no
            // connection came back; every other tenant gets an error reply.
            if (con == null) {
                // We couldn't get the connection. 
                if ("GLOBAL".equalsIgnoreCase(tenantId)) {
                    // For the global tenant, store metadata in file system.
                    log.log(Level.INFO, "Storing data layer information for {0} in file system.", data.getName());
                    // The layer is written under the repository folder in a "GLOBAL" subfolder,
                    // joined with the platform separator.
                    String path = MVSuggestServlet.getTenantsRepositoryFolder() + File.separator + "GLOBAL";
                    MGUtil.storeLayerInFileSystem(path, data);
                    sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_OK, "Success storing data layer information in local file system."), callBack);
                    // The rebuild is started only after the success reply has been written.
                    requestIndexRebuild(forceRebuild);
                } else {
                    // Report an error.
                    sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, currentError), callBack);
                }
            } else {
                // Connection available, store layer in database
                try {
                    // Store information in database
                    log.log(Level.INFO, "Storing data layer information for {0} in database.", data.getName());
                    // An SQLException from storing gets its own 500 reply with no rebuild; any
                    // other exception falls through to the outer catch.
                    DBUtil.storeLayer(data, con);
                    sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_OK, "Success storing data layer information in DB."), callBack);
                    requestIndexRebuild(forceRebuild);
                } catch (SQLException e) {
                    log.warning("Error storing data layer information.");
                    sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error storing data layer information in DB."), callBack);
                }
            }
        } catch (FileUploadException e) {
            // Only a failure to parse the multipart body is answered with 400; everything else is
            // a 500.
            log.log(Level.WARNING, "Cannot parse multipart request.", e);
            sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "Cannot parse multipart request."), callBack);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Cannot process upload request.", ex);
            sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error encountered while processing upload request."), callBack);
        } finally {
            // The connection is closed on every path that opened one, including the error paths.
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                log.warning("Error closing DB connection.");
                sendResponse(response, MGUtil.formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error closing DB connection."), callBack);
            }
        }
    }

    /**
     * Initiates an index rebuild.
     *
     * @param forceRebuild Flag to indicate whether the rebuild should be
     * forced instead of requested.
     */
    private void requestIndexRebuild(boolean forceRebuild) {
        if (forceRebuild) {
            log.info("Forcing index rebuild...");
            MVSuggestServlet.forceIndexRebuild();
        } else {
            log.info("Requesting index rebuild...");
            MVSuggestServlet.requestIndexRebuild();
        }
    }

    /**
     * Scans the tenant list for an id equal to tenantId ignoring case and returns its JDBC data
     * source name; it returns null for a null id, a missing list or no match.
     */
    private String getJDBCForTenant(String tenantId) {
        if (tenantId == null) {
            return null;
        }
        String jdbcConnection = null;
        ArrayList<TenantInfo> tenantInfoList = MVSuggestServlet.getTenantInfoList();
        if (tenantInfoList != null) {
            Iterator<TenantInfo> tenantIterator = tenantInfoList.iterator();
            TenantInfo currentTenant = null;
            // The loop keeps going while no name has been found, so a matching tenant with a null
            // data source name does not stop the search and a later match can still supply one.
            while (tenantIterator.hasNext() && jdbcConnection == null) {
                currentTenant = tenantIterator.next();
                if (tenantId.equalsIgnoreCase(currentTenant.getId())) {
                    jdbcConnection = currentTenant.getJdbcDataSourceName();
                }
            }
        }
        return jdbcConnection;
    }

    /**
     * Writes the message with the response's writer and closes it; a valid callback "done" turns
     * message M into "done(M)" sent as text/javascript, while an invalid one is logged and M is
     * sent unwrapped.
     */
    private void sendResponse(HttpServletResponse response, String responseMessage, String callBack) {
        PrintWriter out = null;

        try {
            out = response.getWriter();
            if (callBack != null) {
                if (isValidCallback(callBack)) {
                    response.setContentType("text/javascript; charset=UTF-8");
                    responseMessage = callBack + "(" + responseMessage + ")";
                } else {
                    log.warning("Invalid callback name received. Ignoring callback.");
                }
            }

            out.print(responseMessage);
            out.flush();
        } catch (IOException ex) {
            // Write failures are only logged, so callers never learn whether the client received
            // the reply.
            log.warning("Failed to send response back to client.");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                log.warning("Error closing stream in servlet response");
            }
        }
    }

    private static boolean isValidCallback(String callBack) {
        // The 256-character cap is tested first, so longer names are rejected without running the
        // pattern.
        return callBack.length() <= 256 && CALLBACK_PATTERN.matcher(callBack).matches();
    }

    /**
     * Checks whether the input file data is valid. Currently all data is
     * accepted.
     *
     * @param sb Input file data.
     * @return always true.
     */
    static boolean validateFile(StringBuilder sb) {
        return true;
    }

    /**
     * Checks whether the specified file name is valid. File name must not look
     * like an absolute path and must have the ".json" extension.
     *
     * @param fileName File name to validate.
     * @return true if valid; false otherwise.
     */
    static boolean validateFileName(String fileName) {
        // File.isAbsolute follows the server platform's rules, so "/etc/a.json" is rejected on
        // Unix-like systems.
        File file = new File(fileName);
        if (file.isAbsolute()) {
            log.warning("Uploaded file name must not be absolute!");
            return false;
        }

        // The extension is whatever follows the last dot: "roads.json" gives idx 4 and "json",
        // while "roads.JSON" fails because the comparison is case-sensitive.
        int idx = fileName.lastIndexOf(".");
        String fileExt = fileName.substring(idx + 1);

        if (fileExt != null && fileExt.equals("json")) {
            fileName = fileName.substring(0, idx);
            // The base name may hold no path separator, slash, backslash or further dot, so
            // "../a.json" (base "../a") and "a.b.json" (base "a.b") are both rejected and only a
            // single-dot name like "a.json" passes.
            if (fileName.contains(File.pathSeparator)
                    || fileName.contains("/")
                    || fileName.contains("\\")
                    || fileName.contains(".")) {
                log.warning("Uploaded file name contains relative path.");
                return false;
            }
            return true;
        }
        log.warning("Uploaded file name does not have valid extension.");
        return false;
    }
}
