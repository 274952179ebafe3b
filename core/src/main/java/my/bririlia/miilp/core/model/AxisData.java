package my.bririlia.miilp.core.model;

/**
 * One axis (motion sensor) reading as a host's axis service hands it on. Nothing reads any of it.
 */
public class AxisData
{
}
