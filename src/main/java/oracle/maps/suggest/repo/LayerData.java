package oracle.maps.suggest.repo;

/**
 * A data layer uploaded to the suggest repository: its name and description, the file it came
 * from with its format, the layer data (JSON) and an optional configuration (JSON).
 */
public class LayerData {

    private String name;
    private String fileName;
    private String format;
    private String description;
    private String dataJson;
    private String configJson;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    /**
     * A layer needs a name, a file name and its data.
     */
    public boolean validate() {
        return name != null && !name.trim().isEmpty()
                && fileName != null && !fileName.trim().isEmpty()
                && dataJson != null && !dataJson.trim().isEmpty();
    }
}
