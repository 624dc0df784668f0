// Stand-in for the platform time-service type handed to permission filter builders (type only).
package kd.bos.service;

public interface ITimeService {
}
