// Stand-in for Amazon's in-app purchasing SDK, a billing service: the answer to a user id request.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
}
