/*
 * Gson-filled reply body; only the number of reported errors is read.
 */
package com.elrorel.skeleton.dispatcher;

public class ReportResponse {

    private ResponseError[] errors;

    ReportResponse(){

    }

    public int getNumOfErrors() {
        // A missing errors array counts as zero errors.
        return (errors != null) ? errors.length : 0;
    }
}
