package com.ixvolix.api.resources;

/**
 * Declares no members; its package names the folder of the shared icons, which callers read with
 * ApiResourceAnchor.class.getResource("name.png").
 */
public class ApiResourceAnchor {
}
