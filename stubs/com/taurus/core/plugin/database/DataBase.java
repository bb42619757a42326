// Stand-in for the platform framework's database plugin (com.taurus.core.plugin.database), which no registry
// serves: JDBC on MariaDB at -Ddb.url/-Ddb.user/-Ddb.password (default: the database and user that
// config/schema.sql creates on this machine).
package com.taurus.core.plugin.database;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DataBase {
    private static final DataBase INSTANCE = new DataBase();

    public static DataBase use() {
        return INSTANCE;
    }

    /** One TObject a row, keyed by column label; NULL columns are left out. */
    public ITArray executeQueryByTArray(String sql, Object... params) throws SQLException {
        try (Connection conn = DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/robot"),
                System.getProperty("db.user", "robot"), System.getProperty("db.password", "robot"));
             PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            ITArray rows = TArray.newInstance();
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    TObject row = TObject.newInstance();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        put(row, meta.getColumnLabel(c), meta.getColumnType(c), rs, c);
                    }
                    rows.addTObject(row);
                }
            }
            return rows;
        }
    }

    private static void put(TObject row, String label, int type, ResultSet rs, int c) throws SQLException {
        if (rs.getObject(c) == null) {
            return;
        }
        switch (type) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                row.putInt(label, rs.getInt(c));
                break;
            case Types.BIGINT:
                row.putLong(label, rs.getLong(c));
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                row.putDouble(label, rs.getDouble(c));
                break;
            default:
                row.putString(label, rs.getString(c));
        }
    }
}
