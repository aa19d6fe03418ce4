/*
 * Holds an error's detail and index; toString gives the detail only.
 */
package com.elrorel.skeleton.dispatcher;

public class ReportResponseError {
    private String detail;
    private int index;

    ReportResponseError() {

    }

    @Override
    public String toString() {
      return detail;
    }
}
