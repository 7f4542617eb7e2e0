package com.ixvolix.api;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model of the certificate tables: the five columns issued to, issued by, expiration
 * date, friendly name and store, in model order. They exist from the start, so the table can be
 * read before its model first sends its structure; a table that creates its columns from its
 * model then replaces them, with their titles.
 */
public class ApiTableColumnModel extends DefaultTableColumnModel {

    private static final long serialVersionUID = -4920571164381650827L;

    public ApiTableColumnModel() {
        for (int i = 0; i < 5; i++) {
            addColumn(new TableColumn(i));
        }
    }
}
