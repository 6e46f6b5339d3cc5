/*
 * Contract for message parsers: a message code plus decoding into a Stethoscope.
 */
package com.quaranix.healthcare.scope;

interface StethoscopeParser
{
    short getCode();
    void parse(Stethoscope scope, short[] bytes);
}
