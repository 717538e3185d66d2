package com.evlaria.vector.free01.auth;

import com.evlaria.vector.free01.library.operation.SignIn;

/**
 * Allows the fragment to ask the owning activity to take action and sign in on its behalf. <br/> <br/> <b>Note: </b> The
 * signing-in will be initiated and the task will run asynchronously. Future interaction post-sign in is left at the
 * descretion of the receiver. The immediate response is proof that the signin was initiated and does not signify the
 * completion of the task (nor a response from the server).
 */
public interface ISignInHandler {

    /**
     * @param userName
     *            name associated with user.
     * @param password
     *            provided by the user.
     *
     * @return Signin object indicating success of starting the signing-in operation. <b> Note: </b> The return
     *         {@link SignIn} response indicates only the success in initiating the signing-in action. Appropriate
     *         credentials must be provided when the command is used. Additionally, success of authentication is
     *         asynchronous; this will be communicated through alternate methods.
     */
    public SignIn signIn(String userName, String password);
}
