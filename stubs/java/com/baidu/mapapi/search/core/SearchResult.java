// Stand-in for the Baidu search SDK's SearchResult (not served by any registry): the error code
// shared by search answers.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error;

    public enum ERRORNO {
        /**
         * The SDK's enum has more codes, such as NETWORK_ERROR.
         */
        NO_ERROR, RESULT_NOT_FOUND
    }
}
