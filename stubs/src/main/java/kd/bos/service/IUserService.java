// Stand-in for the platform user-service type handed to permission filter builders (type only).
package kd.bos.service;

public interface IUserService {
}
