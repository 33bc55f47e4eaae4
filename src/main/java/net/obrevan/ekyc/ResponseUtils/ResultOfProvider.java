package net.obrevan.ekyc.ResponseUtils;

/**
 * GetTokenProviderProperties reply as Gson reads it; only the Result object is kept, so the
 * reply's code and message are not read.
 */
public class ResultOfProvider {

    InnerResultOfProvider Result;

    public InnerResultOfProvider getResult() {
        return Result;
    }
}
