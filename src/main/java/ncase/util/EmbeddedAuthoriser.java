package ncase.util;

/** An outside check of a user's login, set on the root window. */
public interface EmbeddedAuthoriser
{
    boolean checkUser(String user, String pw);
}
