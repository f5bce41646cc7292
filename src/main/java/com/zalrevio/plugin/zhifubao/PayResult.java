package com.zalrevio.plugin.zhifubao;

/**
 * Alipay's result string, "resultStatus={…};memo={…};result={…}".
 */
public class PayResult {
    private static final String STATUS = "resultStatus={";
    private String resultStatus;

    /**
     * Reads the status; a string without one gives "", which counts as a failed payment.
     */
    public static PayResult handle(String rawResult) {
        PayResult payResult = new PayResult();
        int start = rawResult == null ? -1 : rawResult.indexOf(STATUS);
        int end = start < 0 ? -1 : rawResult.indexOf('}', start);
        payResult.resultStatus = end < 0 ? "" : rawResult.substring(start + STATUS.length(), end);
        return payResult;
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
