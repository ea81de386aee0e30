/* Stand-in for IAIK's iaik.tsp.transport.http.TspHttpResponse (not served by any registry): the answer of a TSA to an
   RFC 3161 request over HTTP: the TimeStampResp, or the HTTP code with the body as an error message. */
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

public class TspHttpResponse {
    private final int httpCode;
    private final TimeStampResp response;
    private final String errorMsg;

    TspHttpResponse(int httpCode, TimeStampResp response, String errorMsg) {
        this.httpCode = httpCode;
        this.response = response;
        this.errorMsg = errorMsg;
    }

    public boolean isErrorResponse() {
        return response == null;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public TimeStampResp getTimeStampResp() {
        return response;
    }
}
