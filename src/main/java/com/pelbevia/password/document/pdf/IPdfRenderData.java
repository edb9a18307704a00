/*
 * Declares an empty interface with no methods or constants to implement.
 */
package com.pelbevia.password.document.pdf;

public interface IPdfRenderData {

}
