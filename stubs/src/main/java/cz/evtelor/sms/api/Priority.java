// Stand-in for the SMS service API's message priority (that API is not served).
package cz.evtelor.sms.api;

public enum Priority {
    high
}
