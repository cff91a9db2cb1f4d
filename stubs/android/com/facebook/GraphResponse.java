// Stand-in for the Facebook SDK's Graph API response: a value that is only handed on.
package com.facebook;

public class GraphResponse {
}
