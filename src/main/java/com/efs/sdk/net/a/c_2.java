/*
 * Serializable record of request data whose toString prints the id, URL, method, status, content
 * type, creation time and c fields, leaving out f and i.
 */
package com.efs.sdk.net.a;

import java.io.Serializable;

public final class c_2 implements Serializable {

    String a;
    public String d;
    public String e;
    public String h;
    public int g;
    long b;
    public String c;

    public long f;
    public long i;



    @Override
    public final String toString() {
        return "OkHttpInterceptorModle{mRequestId='" + this.a + "', mUrl='" + this.d + "', mMethod='" + this.e + "', mStatus=" + this.g + ", mContentType='" + this.h + "', mCreateTime=" + this.b + ", mCURL='" + this.c + "'}";
    }
}
