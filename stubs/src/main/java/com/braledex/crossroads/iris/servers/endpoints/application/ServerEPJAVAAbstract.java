// Stand-in for the Iris framework: the base class that the host loads each endpoint through.
package com.braledex.crossroads.iris.servers.endpoints.application;

public abstract class ServerEPJAVAAbstract {

    public abstract void initialize() throws Exception;

    public abstract ServerEPJAVAResponse execute(ServerEPJAVARequest request) throws Exception;

    public abstract void shutdown() throws Exception;
}
