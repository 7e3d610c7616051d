// Stand-in for the Facebook SDK's GraphResponse: a type only; no Graph request is answered here.
package com.facebook;

public class GraphResponse {
}
