/*
 * Builds SQL condition and ordering text for parameterised queries. A list of WhereClause entries
 * is joined with AND into a string with ? placeholders, and generateWhereClausesValues flattens
 * their values in the same order, so the nth ? matches the nth array element. An OrderClause
 * becomes a single ordering term, with the column optionally wrapped in a strftime call. The
 * operator constants are inserted verbatim between the column name and the placeholders.
 */
package com.core.base.utils;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class DataBaseElementsHelper {
    public static final String LIKE = "LIKE";
    public static final String OR = "OR";
    public static final String AND = "AND";
    public static final String UNIQUE = "UNIQUE";
    public static final String IS = "IS";
    public static final String IS_NOT = "IS NOT";
    public static final String IS_NULL = "IS NULL";
    public static final String EQUAL = "=";
    public static final String BETWEEN = "BETWEEN";
    public static final String IN = "IN";
    public static final String GREATER = ">";
    public static final String GREATER_OR_EQUAL = ">=";
    public static final String SMALLER = "<";
    public static final String SMALLER_OR_EQUAL = "<=";
    public static final String TIMESTAMP_DATA_TYPE = "strftime";
    public static final String ASC = "ASC";
    public static final String DESC = "DESC";

    /**
     * One condition: a column, an operator and its values. The list constructor copies the
     * elements into its own list, so later changes to the caller's list do not reach it, but
     * getValues hands out that internal list itself.
     */
    public static class WhereClause {

        private String mColumnName;
        private ArrayList<String> mValues;
        private String mOperator;

        public WhereClause(String columnName, ArrayList<String> values, String operator) {
            mColumnName = columnName;
            mValues = new ArrayList<>();
            mValues.addAll(values);
            mOperator = operator;
        }

        public WhereClause(String columnName, String value, String operator) {
            mColumnName = columnName;
            mValues = new ArrayList<>();
            mValues.add(value);
            mOperator = operator;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public ArrayList<String> getValues() {
            return mValues;
        }

        public String getOperator() {
            return mOperator;
        }
    }

    /**
     * Returns null for a null or empty list, the same as generateWhereClausesValues, so both
     * results can be passed together. Example: ("age", "25", ">") and ("name", ["a","b"], "IN")
     * give "age > ? AND name IN (?,?)", and a clause with no values gives just "col IS NULL".
     */
    public static String generateWhereClauses(ArrayList<WhereClause> whereClauses) {
        if (whereClauses == null || whereClauses.isEmpty()) {
            return null;
        }
        String result = "";
        int i = 0;
        for (WhereClause whereClause : whereClauses) {
            ++i;
            // The operator is followed directly by the placeholder part, which supplies its own
            // leading space or nothing.
            result = result.concat(whereClause.getColumnName() + " " + whereClause.getOperator()
                    + generateWhereClausesMarkValues(whereClause));
            // i counts the clauses already written, so AND goes only between entries and never
            // after the last.
            if (i < whereClauses.size()) {
                result = result.concat(" " + AND + " ");
            }
        }
        return result;
    }

    private static String generateWhereClausesMarkValues(WhereClause whereClause) {
        String result;
        // No values (e.g. IS NULL) give no placeholder, a single value gives " ?", BETWEEN gives
        // " ? AND ?"; any other count gives a parenthesised list.
        if (whereClause.getValues().isEmpty()) {
            result = "";
        } else if (whereClause.getValues().size() == 1) {
            result = " ".concat("?");
        } else if (BETWEEN.equals(whereClause.getOperator())) {
            result = " ? " + AND + " ?";
        } else {
            // one placeholder per value, e.g. " (?,?,?)"
            result = " ".concat("(");
            for (String value : whereClause.getValues()) {
                result = result.concat("?" + ",");
            }
            // Drops the trailing comma before closing the list, e.g. " (?,?," becomes " (?,?)".
            result = result.substring(0, result.length() - 1).concat(")");
        }
        return result;
    }

    /**
     * The first pass sums the value counts to size the array, and the second copies values clause
     * by clause in list order, the same order in which generateWhereClauses emits the
     * placeholders.
     */
    public static String[] generateWhereClausesValues(ArrayList<WhereClause> whereClauses) {
        if (whereClauses == null || whereClauses.isEmpty()) {
            return null;
        }
        int size = 0;
        for (int i = 0; i < whereClauses.size(); i++) {
            size = size + whereClauses.get(i).getValues().size();
        }
        int i = 0;
        String[] result = new String[size];
        for (WhereClause whereClause : whereClauses) {
            for (String value : whereClause.getValues()) {
                result[i] = value;
                i++;
            }
        }
        return result;
    }

    public static class OrderClause {
        private String mColumnName;
        private String mOrderType;
        private String mDataType;

        public OrderClause(String mColumnName, String mOrderType, @Nullable String dataType) {
            this.mColumnName = mColumnName;
            this.mOrderType = mOrderType;
            // A null data type is stored as "" because the switch in generateOrderClause cannot
            // take a null string.
            this.mDataType = dataType == null ? "" : dataType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getOrderType() {
            return mOrderType;
        }

        public String getDataType() {
            return mDataType;
        }
    }

    /**
     * Example: ("created", DESC, TIMESTAMP_DATA_TYPE) gives "strftime('%s', created) DESC", and
     * any other data type gives "created DESC". The '%s' is part of the SQL text, not a Java
     * format specifier. A null clause returns null.
     */
    public static String generateOrderClause(OrderClause orderClause) {
        if (orderClause == null) {
            return null;
        }
        String columnName = "";
        switch (orderClause.getDataType()) {
            case TIMESTAMP_DATA_TYPE:
                columnName = orderClause.getDataType() + "('%s', " + orderClause.getColumnName() + ") " + orderClause.getOrderType();
                break;
            default:
                columnName = (orderClause.getColumnName() + " " + orderClause.getOrderType());
                break;
        }
        return columnName;
    }
}
