/*
 * An empty final class with no fields or methods.
 */
package com.evterio.comm.app;

public final class InRangeApplication_ComponentTreeDeps {
}
