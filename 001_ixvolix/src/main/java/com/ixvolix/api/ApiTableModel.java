package com.ixvolix.api;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the certificate lists: rows of text under column titles. The cells are only
 * shown, never edited in place.
 */
public class ApiTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 2093127460528163481L;

    public ApiTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
