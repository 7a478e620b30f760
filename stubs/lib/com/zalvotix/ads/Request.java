// Stand-in for the ZalvoTix ads SDK (not served): an ad request.
package com.zalvotix.ads;

public class Request {
}
