/*
 * Gson-filled error entry; toString returns its detail, null if absent.
 */
package com.elrorel.skeleton.dispatcher;

final class ResponseError {
    private String detail;

    @Override
    public final String toString() {
      return detail;
    }
}
