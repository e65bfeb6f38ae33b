// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only what the SDK calls.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String msg) {
        super(msg);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
