/*
 * Draws tree nodes. A node whose user object is a SignedByRow gets its icon from a Hashtable kept
 * in the tree's "JTree.icons" client property, keyed by the row's icon name, and gets the row's
 * name, or empty text, as its label. Other nodes, and every node when that property is absent, get
 * no icon and the node's string form.
 */
package com.ixvolix.api.pdf.signer;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class PDFTreeCellRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// Every node must be a DefaultMutableTreeNode; any other node type throws
		// ClassCastException.
		Object object = ((DefaultMutableTreeNode) value).getUserObject();
		if (object instanceof SignedByRow) {
			Hashtable lCacheHashtable = (Hashtable) tree.getClientProperty ("JTree.icons");
			if (lCacheHashtable == null) {
				setIcon( null );
				setText( value+ "" );
				return this;
			}
			final SignedByRow allParentDataRow = ((SignedByRow) object);
			if (allParentDataRow.getIconName() != null) {
				// An icon name missing from the table yields null, so the cell shows no icon.
				setIcon((Icon) lCacheHashtable.get(allParentDataRow.getIconName()));
			}else{
				setIcon(null);
			}
			if (allParentDataRow.getName() != null){
				setText(allParentDataRow.getName());
			}else {
				setText("");
			}
		}else{
			setIcon(null);
			setText(value + "");
		}
		return this;
	}


}
