package com.ixvolix.api.pdf.signer;

/**
 * Node of the signature tree: the text shown and the key of its icon in the tree's
 * "JTree.icons" table ("iconTree", "iconTreeOK", "iconTreeBad", "iconTreeWarning").
 * Nodes are compared by identity.
 */
class SignedByRow {

    private final String name;
    private final String iconName;

    public SignedByRow(String name, String iconName) {
        this.name = name;
        this.iconName = iconName;
    }

    public String getName() {
        return name;
    }

    public String getIconName() {
        return iconName;
    }

    @Override
    public String toString() {
        return name;
    }
}
