/*
 * Stand-in for the maker's framework (com.ai.ipu.basic): a marker annotation.
 */
package com.ai.ipu.basic.doc;

public @interface NonJavaDoc {
}
