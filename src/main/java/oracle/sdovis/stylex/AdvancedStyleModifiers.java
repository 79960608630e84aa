package oracle.sdovis.stylex;

import java.util.HashMap;

import oracle.sdovis.style.StyleModifiers;

/**
 * Modifiers of an advanced style: the modifiers of each style it holds, by style name (or
 * name and bucket index).
 */
public class AdvancedStyleModifiers extends StyleModifiers
{
    private HashMap<String, StyleModifiers> mods = new HashMap<String, StyleModifiers>();

    public AdvancedStyleModifiers()
    {
        super();
        styleType = "ADVANCED";
    }

    public void addStyleModifiers(String name, StyleModifiers m)
    {
        mods.put(name, m);
    }

    public StyleModifiers getStyleModifiers(String name)
    {
        return name == null ? null : mods.get(name);
    }

    public HashMap<String, StyleModifiers> getStyleModifiers()
    {
        return mods;
    }
}
