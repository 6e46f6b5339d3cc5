package com.quaranix.healthcare.scope;

/**
 * Point in processing relative to the filter.
 */
enum FilterStage 
{
    None,
    //Before the filter is applied
    BeforeFilter,
    //After the filter is applied
    AfterFilter
}
