package pl.pelritec.procertum.crl;

class ReasonsMask {
	
	protected int reasonsMask = 0;

	/**
	 * 511 is 0x1FF, the low nine bits. Only these flags may appear in a mask.
	 */
	protected static final int ALLOWED_FLAGS = 511;
	
	// do czytelnosci
    public static final int ALL_REASONS = ALLOWED_FLAGS; 
	
    /** Czy argument ma prawidłową wartość (nie zawiera niedozwolonych bitów) */
    public static boolean isValid(int reasons) {
		// Any bit above the ninth makes the value invalid, for example 512 or any negative int.
		return (reasons & (~ALLOWED_FLAGS)) == 0;
	}
	
	/**
     * składa kombinację nowego przyczynowiska z dotychczasowymi
     * @param reasons przyczynowiska, które dokładamy do dotychczasowych
     * @throws IllegalArgumentException Przekazano niedopuszczalne flagi
     */
    public int addReasons(int reasons){
    	if (!isValid(reasons)) 
    	    throw new IllegalArgumentException("Niedopuszczalna wartość ReasonsFlag (" + reasons + ")");
    	// OR is idempotent, so adding the same flags twice leaves the mask unchanged.
    	reasonsMask |= reasons; 
    	return reasonsMask;
    }

    /** Czyści dotychczas wybrane flagi */
    public void clear(){
    	this.reasonsMask = 0;
    }

    /** Wszystkie wartości są już ustawione
     * @return <code>true</code> jesli nie ma juz nic do dodania
     */
    public boolean isAllReasonsSet(){
    	// An exact comparison is enough because the setters reject bits outside ALLOWED_FLAGS.
    	return (reasonsMask == ALL_REASONS); 
    }
    
    /** Czy zawiera podane wartości co najmniej te (i ew. więcej)
     * @param reasons elementy, których oczekujemy
     * @return <code>true</code> jesli ma wszystkie flagi z parametru
     */
    public boolean containsAll(int reasons){
    	// True when every bit of reasons is already in the mask. containsAll(0) is always true.
    	return (reasons & ~reasonsMask) == 0; 
    }
    
	public int getReasonsMask() {
		return reasonsMask;
	}

	/**
     * Ustawia maskę na podaną wartość.
     */
    public void setReasonsMask(int reasonsMask) {
	if(!isValid(reasonsMask)) throw new IllegalArgumentException("reasonsMask = " + reasonsMask);
	this.reasonsMask = reasonsMask;
    }

    /**
     * Zawęża maskę do części wspólnej z podaną wartością.
     * @param reasonsMaskIn klucz, z którym robimy przecięcie
     * @throws IllegalArgumentException Przekazano niedopuszczalne flagi
     * 
     * @return nowa wartość maski
     */
    public int setIntersection(int reasonsMaskIn) {
    	if(!isValid(reasonsMaskIn)) throw new IllegalArgumentException("reasonsMaskIn = " + reasonsMaskIn);
    	// An intersection can only clear bits: 0b101 & 0b011 leaves 0b001.
    	reasonsMask &= reasonsMaskIn;
    	return reasonsMask; 
    }
}
