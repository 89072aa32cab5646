package com.obsatro.mysports;

/**
 * See AbstractMySportsApplication for description
 */
public class MySportsApplication extends AbstractMySportsApplication {
}
