/* Stand-in for the host platform's API. */
package kd.bos.service;

/** Gives a filter builder the current time; nothing to resolve in the stand-in. */
public class TimeService {
}
