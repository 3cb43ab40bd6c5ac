// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.io.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Runs the select and update statements of a map's database lookup. Each "?" of the statement gets
 * the value at its position in parms, converted by the driver to the java.sql.Types code (as text)
 * at the same position of parmTypes.
 */
public class DatabaseLookup {

    private DatabaseLookup() {
    }

    /** The first column of the first row the select gives, as a string; null with no row. */
    public static String lookup(Connection conn, String sql, List<String> parms, List<String> parmTypes)
            throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, parms, parmTypes); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static void update(Connection conn, String sql, List<String> parms, List<String> parmTypes)
            throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, parms, parmTypes)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<String> parms, List<String> parmTypes)
            throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; parms != null && i < parms.size(); i++) {
                int type = parmTypes == null || i >= parmTypes.size() ? java.sql.Types.VARCHAR
                        : Integer.parseInt(parmTypes.get(i).trim());
                if (parms.get(i) == null)
                    ps.setNull(i + 1, type);
                else
                    ps.setObject(i + 1, parms.get(i), type);
            }
            return ps;
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }
}
