/*
 * Turns a textual filter condition into an operator tree and writes that tree out as OGC filter
 * markup. parse tokenizes the text, then the recursive-descent chain parseOr, parseAnd, parseNot,
 * parseComparison, parseOperand walks the tokens through the shared tokens and pos fields, so OR
 * binds loosest and NOT tightest; any syntax error is caught and leaves no root. getAsWFSxml and
 * getAsWFSstring both hand the root to write, which recurses over logical operators and emits
 * comparison operands through writeOperand, pretty-printed or compact. One instance keeps a single
 * cursor in its fields, so parse calls on it must not overlap.
 */
package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.XMLUtil;

/**
 * A SQL-like query condition of a WFS theme (for example
 * {@code STATE_ABRV = 'CA' AND (POP > 100000 OR NAME LIKE 'San%')}) parsed into a tree of
 * operators, written out as an OGC filter. Supported: AND, OR, NOT, parentheses, the comparisons
 * = <> != < > <= >=, LIKE (% and _ wildcards), IS [NOT] NULL and BETWEEN ... AND ...; operands are
 * attribute names, 'quoted strings' and numbers.
 */
public class WhereClause
{
    /** A node of the condition: a logical operator over operands, or a comparison. */
    public static class Operator
    {
        /** AND, OR, NOT, or a comparison: =, <>, <, >, <=, >=, LIKE, ISNULL, BETWEEN. */
        String       name;
        /**
         * AND and OR always hold two Operator operands (longer chains nest to the left), NOT holds
         * one Operator, ISNULL one operand, LIKE and the comparisons two, BETWEEN three;
         * comparison operands are Property objects for names and Strings for both quoted text and
         * numbers.
         */
        List<Object> operands = new ArrayList<Object>();

        Operator(String name)
        {
            this.name = name;
        }
    }

    /** An attribute name operand. */
    static class Property
    {
        final String name;

        Property(String name)
        {
            this.name = name;
        }
    }

    /**
     * Null until a parse succeeds; both writers then return an empty string.
     */
    private Operator root = null;
    /**
     * Parser cursor, meaningful only during parse: the token list of the current condition and the
     * index of the next token to read.
     */
    private List<String> tokens;
    private int pos;

    public WhereClause()
    {
    }

    /**
     * Parses a condition. On a syntax error the root operator stays null.
     */
    public void parse(String condition)
    {
        // Cleared first so a failed or null parse never leaves the previous condition in place.
        root = null;
        if (condition == null)
            return;
        try
        {
            tokens = tokenize(condition);
            pos = 0;
            Operator op = parseOr();
            // Tokens left over after a full expression make the whole condition invalid: "A = 1 B"
            // parses A = 1, stops before B, and root stays null.
            if (pos == tokens.size())
                root = op;
        }
        catch (RuntimeException e)
        {
            // Besides the parser's IllegalArgumentException this also catches the
            // NumberFormatException from the number check in parseOperand.
            root = null;
        }
    }

    public Operator getRootOperator()
    {
        return root;
    }

    /**
     * The condition as OGC filter XML (ogc: prefix), each line indented by indent spaces more than
     * its parent. Attribute names get the namespace alias of the feature type when there is one.
     */
    public String getAsWFSxml(int indent, String featureTypeName, String nsAlias)
    {
        if (root == null)
            return "";
        StringBuffer sb = new StringBuffer();
        // The pretty form uses the ogc: prefix and the namespace alias; the compact form uses
        // neither.
        write(sb, root, indent, "ogc:", nsAlias, true);
        return sb.toString();
    }

    /** The condition as a compact filter without prefixes, for a GET request. */
    public String getAsWFSstring()
    {
        if (root == null)
            return "";
        StringBuffer sb = new StringBuffer();
        write(sb, root, 0, "", null, false);
        return sb.toString();
    }

    private static String elementName(String op)
    {
        if (op.equals("AND"))
            return "And";
        if (op.equals("OR"))
            return "Or";
        if (op.equals("NOT"))
            return "Not";
        if (op.equals("="))
            return "PropertyIsEqualTo";
        if (op.equals("<>"))
            return "PropertyIsNotEqualTo";
        if (op.equals("<"))
            return "PropertyIsLessThan";
        if (op.equals(">"))
            return "PropertyIsGreaterThan";
        if (op.equals("<="))
            return "PropertyIsLessThanOrEqualTo";
        if (op.equals(">="))
            return "PropertyIsGreaterThanOrEqualTo";
        if (op.equals("LIKE"))
            return "PropertyIsLike";
        if (op.equals("ISNULL"))
            return "PropertyIsNull";
        return "PropertyIsBetween";
    }

    private void write(StringBuffer sb, Operator op, int indent, String prefix, String nsAlias,
                       boolean pretty)
    {
        // For example "=" becomes ogc:PropertyIsEqualTo; any name not listed in elementName
        // becomes PropertyIsBetween, and of the names the parser creates only BETWEEN falls
        // through to it.
        String el = prefix + elementName(op.name);
        String pad = pretty ? spaces(indent) : "";
        String nl = pretty ? "\n" : "";
        sb.append(pad).append('<').append(el);
        // The wildcard attributes match the SQL LIKE conventions the parser accepts, so a pattern
        // such as 'San%' is passed on unchanged.
        if (op.name.equals("LIKE"))
            sb.append(" wildCard=\"%\" singleChar=\"_\" escape=\"\\\"");
        sb.append('>').append(nl);
        // Logical operators nest their child operators two spaces deeper; their operands are
        // always Operator nodes.
        if (op.name.equals("AND") || op.name.equals("OR") || op.name.equals("NOT"))
        {
            for (Object o : op.operands)
                write(sb, (Operator) o, indent + 2, prefix, nsAlias, pretty);
        }
        else if (op.name.equals("BETWEEN"))
        {
            // The property goes at the child level and each bound one level deeper inside its
            // boundary element, e.g. at indent 0: property and boundary tags at 2, literals at 4.
            String pad2 = pretty ? spaces(indent + 2) : "";
            writeOperand(sb, op.operands.get(0), indent + 2, prefix, nsAlias, pretty);
            sb.append(pad2).append('<').append(prefix).append("LowerBoundary>").append(nl);
            writeOperand(sb, op.operands.get(1), indent + 4, prefix, nsAlias, pretty);
            sb.append(pad2).append("</").append(prefix).append("LowerBoundary>").append(nl);
            sb.append(pad2).append('<').append(prefix).append("UpperBoundary>").append(nl);
            writeOperand(sb, op.operands.get(2), indent + 4, prefix, nsAlias, pretty);
            sb.append(pad2).append("</").append(prefix).append("UpperBoundary>").append(nl);
        }
        else
        {
            for (Object o : op.operands)
                writeOperand(sb, o, indent + 2, prefix, nsAlias, pretty);
        }
        sb.append(pad).append("</").append(el).append('>').append(nl);
    }

    private void writeOperand(StringBuffer sb, Object o, int indent, String prefix,
                              String nsAlias, boolean pretty)
    {
        if (pretty)
            sb.append(spaces(indent));
        if (o instanceof Property)
        {
            String name = ((Property) o).name;
            // Example: with alias "topp", NAME becomes topp:NAME, while an already qualified name
            // such as x:NAME is left alone.
            if (nsAlias != null && nsAlias.length() > 0 && name.indexOf(':') < 0)
                name = nsAlias + ":" + name;
            sb.append('<').append(prefix).append("PropertyName>").append(XMLUtil.replaceXMLEntities(name))
              .append("</").append(prefix).append("PropertyName>");
        }
        else
        {
            // Numbers reach here as their token text, e.g. "100000", so they are written exactly
            // as typed.
            sb.append('<').append(prefix).append("Literal>").append(XMLUtil.replaceXMLEntities(o.toString()))
              .append("</").append(prefix).append("Literal>");
        }
        if (pretty)
            sb.append('\n');
    }

    private static String spaces(int n)
    {
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++)
            sb.append(' ');
        return sb.toString();
    }

    // ---- parser ----

    private Operator parseOr()
    {
        Operator left = parseAnd();
        // Each OR takes the tree built so far as its left operand, so A OR B OR C becomes OR(OR(A,
        // B), C).
        while (peekKeyword("OR"))
        {
            pos++;
            Operator or = new Operator("OR");
            or.operands.add(left);
            or.operands.add(parseAnd());
            left = or;
        }
        return left;
    }

    private Operator parseAnd()
    {
        // Because each side of an OR is parsed here, AND binds tighter: A = 1 OR B = 2 AND C = 3
        // becomes OR(=, AND(=, =)).
        Operator left = parseNot();
        while (peekKeyword("AND"))
        {
            pos++;
            Operator and = new Operator("AND");
            and.operands.add(left);
            and.operands.add(parseNot());
            left = and;
        }
        return left;
    }

    private Operator parseNot()
    {
        if (peekKeyword("NOT"))
        {
            pos++;
            Operator not = new Operator("NOT");
            // NOT recurses into itself, so NOT NOT A = 1 gives two nested NOT nodes; it covers one
            // comparison or parenthesized group, not a following AND.
            not.operands.add(parseNot());
            return not;
        }
        // Parentheses restart at the lowest precedence level and must be closed by ")", otherwise
        // expect throws.
        if ("(".equals(peek()))
        {
            pos++;
            Operator op = parseOr();
            expect(")");
            return op;
        }
        return parseComparison();
    }

    private Operator parseComparison()
    {
        Object left = parseOperand();
        String t = next();
        String up = t.toUpperCase();
        Operator op;
        // The NOT here is consumed after IS, so A IS NOT NULL becomes NOT(ISNULL(A)).
        if (up.equals("IS"))
        {
            boolean not = false;
            if (peekKeyword("NOT"))
            {
                pos++;
                not = true;
            }
            if (!next().equalsIgnoreCase("NULL"))
                throw new IllegalArgumentException("NULL expected");
            op = new Operator("ISNULL");
            op.operands.add(left);
            if (not)
            {
                Operator n = new Operator("NOT");
                n.operands.add(op);
                return n;
            }
            return op;
        }
        boolean negate = false;
        // A NOT before BETWEEN or LIKE is remembered and the finished operator is wrapped in a NOT
        // node; before a symbolic comparison it is rejected by the negate check below.
        if (up.equals("NOT"))
        {
            negate = true;
            t = next();
            up = t.toUpperCase();
        }
        if (up.equals("BETWEEN"))
        {
            op = new Operator("BETWEEN");
            op.operands.add(left);
            op.operands.add(parseOperand());
            // The AND inside BETWEEN is consumed here, so parseAnd never sees it as a logical AND.
            if (!next().equalsIgnoreCase("AND"))
                throw new IllegalArgumentException("AND expected");
            op.operands.add(parseOperand());
        }
        else if (up.equals("LIKE"))
        {
            op = new Operator("LIKE");
            op.operands.add(left);
            op.operands.add(parseOperand());
        }
        else if (!negate && (t.equals("=") || t.equals("<>") || t.equals("!=") || t.equals("<") ||
                             t.equals(">") || t.equals("<=") || t.equals(">=")))
        {
            // != is stored as <> so both spellings produce PropertyIsNotEqualTo.
            op = new Operator(t.equals("!=") ? "<>" : t);
            op.operands.add(left);
            op.operands.add(parseOperand());
        }
        else
            throw new IllegalArgumentException("operator expected: " + t);
        if (negate)
        {
            Operator n = new Operator("NOT");
            n.operands.add(op);
            return n;
        }
        return op;
    }

    private Object parseOperand()
    {
        String t = next();
        // Quoted text loses its outer quotes and each doubled quote becomes one, so 'O''Hara'
        // yields O'Hara.
        if (t.startsWith("'"))
            return t.substring(1, t.length() - 1).replace("''", "'");
        // Double quotes mark an attribute name that may hold characters the tokenizer would
        // otherwise split on; the quotes are removed.
        if (t.startsWith("\""))
            return new Property(t.substring(1, t.length() - 1));
        char c = t.charAt(0);
        if (Character.isDigit(c) || c == '-' || c == '+' || c == '.')
        {
            // The parse only validates: a token such as "1x" or a lone "-" throws
            // NumberFormatException and the condition is rejected, while a valid number is kept as
            // its text.
            Double.parseDouble(t);
            return t;
        }
        // Any other token starting with a letter or underscore is an attribute name; a keyword in
        // operand position becomes one too, so "AND = 1" compares an attribute named AND.
        if (Character.isLetter(c) || c == '_')
            return new Property(t);
        throw new IllegalArgumentException("operand expected: " + t);
    }

    private String peek()
    {
        return (pos < tokens.size()) ? tokens.get(pos) : null;
    }

    private boolean peekKeyword(String kw)
    {
        String t = peek();
        return t != null && t.equalsIgnoreCase(kw);
    }

    private String next()
    {
        // Running out of tokens mid-expression, e.g. "A =", throws and the parse fails.
        if (pos >= tokens.size())
            throw new IllegalArgumentException("unexpected end");
        return tokens.get(pos++);
    }

    private void expect(String t)
    {
        if (!t.equals(next()))
            throw new IllegalArgumentException(t + " expected");
    }

    private static List<String> tokenize(String s)
    {
        List<String> list = new ArrayList<String>();
        int i = 0, n = s.length();
        while (i < n)
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'' || c == '"')
            {
                int j = i + 1;
                while (true)
                {
                    if (j >= n)
                        throw new IllegalArgumentException("unterminated string");
                    if (s.charAt(j) == c)
                    {
                        // Inside single quotes two quotes in a row are an escaped quote and do not
                        // end the string; double-quoted names have no such escape.
                        if (c == '\'' && j + 1 < n && s.charAt(j + 1) == '\'')
                        {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                // The token keeps its quotes so parseOperand can tell strings from names.
                list.add(s.substring(i, j + 1));
                i = j + 1;
            }
            else if (c == '(' || c == ')' || c == '=')
            {
                list.add(String.valueOf(c));
                i++;
            }
            else if (c == '<' || c == '>' || c == '!')
            {
                // The two-character operators <=, >=, <> and != are joined; a lone < or > stays
                // one character, and a lone ! later fails as an operator.
                if (i + 1 < n && (s.charAt(i + 1) == '=' || (c == '<' && s.charAt(i + 1) == '>')))
                {
                    list.add(s.substring(i, i + 2));
                    i += 2;
                }
                else
                {
                    list.add(String.valueOf(c));
                    i++;
                }
            }
            else
            {
                int j = i;
                // Words, numbers and keywords run until whitespace, an operator character, a
                // parenthesis or a quote, so "A>=-5" splits into A, >=, -5.
                while (j < n && !Character.isWhitespace(s.charAt(j)) && "()=<>!'\"".indexOf(s.charAt(j)) < 0)
                    j++;
                list.add(s.substring(i, j));
                i = j;
            }
        }
        return list;
    }
}
