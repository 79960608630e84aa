package oracle.sdovis.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A spatial operator restricting a theme query: it gives the predicate for the WHERE clause and
 * binds its own values (the operation geometry...) into the statement.
 */
public interface SpatialOp {

    /**
     * The predicate text, with a ? for each binding variable.
     */
    String getSpatialPredicate();

    /**
     * How many ? the predicate holds.
     */
    int getNumBindingVariables();

    /**
     * Binds the operator's values into the statement.
     */
    void prepare(PreparedStatement stmt) throws SQLException;
}
