/*
 * Lists the taximeter order lifecycle states, each with a fixed number. The state predicates
 * compare those numbers, and parse turns a stored constant name back into a state, falling back to
 * None for anything it cannot match.
 */
package ru.zenrenix.www.misc;

public enum TaximeterState {
        None(0),			//не выбран
        Reseted(1),			//сброс заказа
        Waiting(2),			//ожидание
        Inited(3),			//заказ получен
        Started(4),			//таксометр запущен
        Stoped(5),			//таксометр остановлен
        Terminated(6),		//отмена заказа
        Finish(7);			//заказ завершен
        
    	private int number;
    	
    	private TaximeterState(int num){
    		this.number = num;
    	}

		/**
		 * Package-private, so only code in the misc package reads the numeric value.
		 */
		int getNumber() {
			return number;
		}
    	
    	/**
    	 * True for Waiting, Inited, Started, Stoped and Terminated, so waiting may begin only from
    	 * None, Reseted or Finish.
    	 */
    	public boolean isCanNotStartWaiting(){
    		return isWaiting() || isInited() || isStarted() || isStoped() || isTerminated();
    	}
    	
    	public boolean isNone(){
    		return this.number == None.number;
    	}
    	
    	public boolean isInited(){
    		return this.number == Inited.number;
    	}
    	
    	public boolean isStarted(){
    		return this.number == Started.number;
    	}
    	
    	public boolean isStoped(){
    		return this.number == Stoped.number;
    	}

    	public boolean isWaiting(){
    		return this.number == Waiting.number;
    	}
    	
    	public boolean isTerminated(){
    		return this.number == Terminated.number;
    	}
    	
    	/**
    	 * valueOf matches the exact, case-sensitive constant name; an unknown name or null throws,
    	 * and the catch turns that into None.
    	 */
    	public static TaximeterState parse(String val){
    		TaximeterState result;
    		
    		try {
    			result = TaximeterState.valueOf(val);
    		} 
    		catch (Exception e) {
    			result = TaximeterState.None;
    		}
    		
    		return result;
    	}
    }
