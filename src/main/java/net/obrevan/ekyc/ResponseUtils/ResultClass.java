/*
 * Mutable response holder with an int code, a message, and untyped result and exception objects,
 * each accessed through a plain getter and setter without checks.
 */
package net.obrevan.ekyc.ResponseUtils;

public class ResultClass {

    /**
     * An int, so it reads 0 until set.
     */
    int RespnseCode;
    String RespnseMessage;
    /**
     * Typed Object, so callers must cast what they read.
     */
    Object Result;
    Object Exception;

    public Object getException() {
        return Exception;
    }

    public int getRespnseCode() {
        return RespnseCode;
    }

    public String getRespnseMessage() {
        return RespnseMessage;
    }

    public Object getResult() {
        return Result;
    }

    public void setException(Object exception) {
        Exception = exception;
    }

    public void setRespnseCode(int respnseCode) {
        RespnseCode = respnseCode;
    }

    public void setRespnseMessage(String respnseMessage) {
        RespnseMessage = respnseMessage;
    }

    public void setResult(Object result) {
        Result = result;
    }
}
