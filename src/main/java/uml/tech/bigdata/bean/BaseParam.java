package uml.tech.bigdata.bean;

/**
 * Base of the request bodies sent to the alarm update service.
 */
public class BaseParam {
}
