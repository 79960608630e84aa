package oracle.maps.suggest.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.maps.suggest.repo.LayerData;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Helpers of the suggest service: JSON status replies and the file system repository.
 */
public class MGUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * A JSON reply {"code": code, "message": message}.
     */
    public static String formatErrorResponse(int code, String message) {
        ObjectNode reply = mapper.createObjectNode();
        reply.put("code", code);
        reply.put("message", message);
        return reply.toString();
    }

    /**
     * Writes a layer into a repository folder: the data under its file name, the configuration
     * (when given) as &lt;file name&gt;.config, and the name, format and description as
     * &lt;file name&gt;.info.
     */
    public static void storeLayerInFileSystem(String path, LayerData data) throws IOException {
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create repository folder " + path);
        }
        String fileName = new File(data.getFileName()).getName();
        write(new File(folder, fileName), data.getDataJson());
        if (data.getConfigJson() != null) {
            write(new File(folder, fileName + ".config"), data.getConfigJson());
        }
        ObjectNode info = mapper.createObjectNode();
        info.put("name", data.getName());
        info.put("format", data.getFormat());
        info.put("description", data.getDescription());
        write(new File(folder, fileName + ".info"), info.toString());
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
