/*
 * Decides from a NetCoreException whether a request should move on to another node; the default
 * handler says yes for clock-sync errors and for any type other than client or API.
 */
package com.dorsazo.net;

public interface ErrorHandler {

    boolean shouldTryOtherNode(NetCoreException exception);

    ErrorHandler DEFALT_NODE_ERROR = new ErrorHandler() {
        @Override
        public boolean shouldTryOtherNode(NetCoreException exception) {
            // Checked first because time-not-sync is itself a client error and the next branch
            // would otherwise return false.
            if (exception.type == NetCoreException.TYPE_CLIENT
                    && exception.code == NetCoreException.CODE_TIME_NOT_SYNC) {
                return true;
            } else if (exception.type == NetCoreException.TYPE_API ||
                    exception.type == NetCoreException.TYPE_CLIENT) {
                return false;
            }
            return true;
        }
    };
}
