package oracle.mdeditor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;

import org.junit.jupiter.api.Test;

/** Annotation text attributes shown in the metadata panel are written back with the same weight. */
class AnnotationTextMetadataAttrsPanelTest
{
    static String xml(String weight)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<textAttributes>\n"
            + "  <textStyle fontFamily=\"Serif\" fontSize=\"14\" fill=\"#ff0000\" fontWeight=\"" + weight + "\"/>\n"
            + "  <textlayout/>\n</textAttributes>";
    }

    @Test
    void numericFontWeightsKeepTheirWeight() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            assertEquals("normal", new AnnotationTextMetadataAttrsPanel(xml("400")).getCurrentAttributes().getTextStyle().getFontWeight());
            assertEquals("bold", new AnnotationTextMetadataAttrsPanel(xml("700")).getCurrentAttributes().getTextStyle().getFontWeight());
        });
    }
}
