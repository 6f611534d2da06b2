/*
 * Describes one error with a category, a numbered code, a message, optional extra text and an
 * optional source position. It renders the error in two forms: a compact ECL-tool-style line built
 * from the code number, and a longer readable line. The short constructor sets line and column to
 * 0 and leaves additional and filename null. sourceID and sourceType are set only through their
 * setters.
 */
package org.callavik.HIPIE.utils;

public class HError {

	public enum ErrorType{
		SYSTEM,
		PARSE,
		VALIDATE,
		HPCC
	}

	public enum SourceType{
		CONTRACT,
		COMPOSITION
	}

	//the number is printed in the ECL error line (file(line,col):error Hnnnn:message)
	public enum ErrorCode{
		/**
		 * The numbers are grouped by thousands: the 1000s for system, file and repository
		 * problems, 2000 for the grammar syntax error, the 3000s for property and field checks,
		 * and the 4000s for ECL runtime, compile and SALT errors.
		 */
		UNCAUGHT_EXCEPTION(1000),
		SYSTEM_ERROR(1001),
		INIT_ERROR(1002),
		FILE_NOT_FOUND(1003),
		FILE_READ_ERROR(1004),
		DUPLICATE_REPOSITORY(1005),
		CONTRACT_NOT_FOUND(1006),
		DUPLICATE_CONTRACT(1007),
		ANTLR_SYNTAXERROR(2000),
		REQUIRED_PROPERTY(3000),
		PROPERTY_NOT_FOUND(3001),
		INVALID_PROPERTY_VALUE(3002),
		INVALID_NUMBER(3003),
		INVALID_RANGE(3004),
		INVALID_ENUM(3005),
		INVALID_BOOLEAN(3006),
		INVALID_ENABLE(3007),
		INVALID_LABEL_VALUE(3008),
		INVALID_X_Y_Z(3009),
		INVALID_QUALIFIER_FIELD(3010),
		INVALID_VIZ_OUTPUT_FIELD(3011),
		INVALID_OUTPUT_BASE(3012),
		DUPLICATE_INPUT(3013),
		DUPLICATE_OUTPUT(3014),
		DISABLED_OUTPUT_USED(3015),
		ECL_RUNTIMEERROR(4000),
		ECL_COMPILEERROR(4001),
		SALT_ERROR(4002);

		private int numVal;

		private ErrorCode(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
	}

	private ErrorType errorType;
	private ErrorCode errorCode;
	private String errorString;
	private String additional;
	private Integer lineNum;
	private Integer colNum;
	private String filename;
	private String sourceID;
	private SourceType sourceType;

	public HError(ErrorType errorType, ErrorCode errorCode, String errorString){
		// Line and column become 0 rather than null; getLocation prints (0,0) in both cases
		// anyway.
		this(errorType, errorCode, errorString, null, 0, 0, null);
	}

	public HError(ErrorType errorType, ErrorCode errorCode, String errorString, String additional, Integer lineNum, Integer colNum, String filename){
		this.errorType = errorType;
		this.errorCode = errorCode;
		this.errorString = errorString;
		this.additional = additional;
		this.lineNum = lineNum;
		this.colNum = colNum;
		this.filename = filename;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}

	public String getAdditional() {
		return additional;
	}

	public Integer getLineNum() {
		return lineNum;
	}

	public void setLineNum(Integer lineNum) {
		this.lineNum = lineNum;
	}

	public Integer getColNum() {
		return colNum;
	}

	public void setColNum(Integer colNum) {
		this.colNum = colNum;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	private String getLocation(){
		return (filename == null ? "" : filename) + "(" + (lineNum == null ? 0 : lineNum) + "," + (colNum == null ? 0 : colNum) + ")";
	}

	//one error line as the ECL tools print it
	public String toECLErrorString(){
		// For INVALID_NUMBER with the message "bad" and no position, this yields "(0,0):error
		// H3003:bad" plus a newline. Unlike toString, it leaves out errorType, sourceID and
		// additional.
		return getLocation() + ":error H" + errorCode.getNumVal() + ":" + errorString + "\n";
	}

	public String toString(){
		// Enum values print by their names, e.g. "VALIDATE INVALID_RANGE a.ecl(3,7)". sourceID is
		// appended only when set, and additional goes on its own line only when it is non-empty.
		String s = errorType + " " + errorCode + " " + getLocation();
		if (sourceID != null){
			s += " " + sourceID;
		}
		s += ": " + errorString;
		if (additional != null && !additional.equals("")){
			s += "\n" + additional;
		}
		return s;
	}
}
