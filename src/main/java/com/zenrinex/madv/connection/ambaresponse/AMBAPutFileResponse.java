package com.zenrinex.madv.connection.ambaresponse;

import com.zenrinex.madv.connection.AMBAResponse;

/**
 * A separate type lets put-file replies be told apart from other replies.
 */
public class AMBAPutFileResponse extends AMBAResponse {

    // no additional response data, just use base class

}
