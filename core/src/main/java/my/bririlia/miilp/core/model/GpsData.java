package my.bririlia.miilp.core.model;

/**
 * One GPS fix as a host's GPS service hands it on. No algorithm reads any of it.
 */
public class GpsData
{
}
