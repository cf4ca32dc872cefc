package kd.scm.bid.formplugin.bill;

/**
 * Declares an empty class with no fields, methods or supertype beyond Object.
 */
public class BidStrategicAgreementEditUI {}
