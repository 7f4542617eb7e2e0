/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixvolix.api.pdf.signer.resources;

public class SecurityDialog {
}
