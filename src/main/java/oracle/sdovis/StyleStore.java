package oracle.sdovis;

import java.util.List;

import oracle.sdovis.style.Style;
import oracle.mapviewer.share.style.TruetypeFont;

/**
 * Where the styles of a data source are stored (a style table or a catalog file).
 */
public interface StyleStore {
    Style getStyleObject(String name) throws DataException;

    TruetypeFont getTTFont(String name) throws DataException;

    List getStyleNames(String type);

    List getStyleNamesAndTypes(String[] types);

    List getStyleNamesAndTypes(String[] types, Integer offset, Integer limit, boolean full);

    StyleRowData getStyleData(String name) throws DataException;
}
