/* Stand-in for the host platform's API. */
package kd.bos.servicehelper.user;

/** Gives a filter builder the current user; nothing to resolve in the stand-in. */
public class UserService {
}
