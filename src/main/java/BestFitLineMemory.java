/**
 * Given some data points, return the Best Fit line.
 *
 */
public class BestFitLineMemory
{

	/**
	 * Method to get least square error fit on <b>x</b>, <b>y</b> data points.
	 * Without sigma, only points whose <b>y</b> is at most yUpperLimit are used.
	 *
	 * @param params output: intercept, slope, error in intercept, error in slope.
	 *
	 * @param x an array of <b>x</b> data points.
	 *
	 * @param y an array of <b>y</b> data points.
	 *
	 * @param weights not used.
	 *
	 * @param sigma Array that contains errors in <b>y</b> data points,
	 * or null if there are no errors in the y data points
	 *
	 * @param dataLength number of data points to use.
	 *
	 * @param yUpperLimit upper limit for the <b>y</b> values taken into the fit.
	 *
	 */

	public static void fit(double[] params, double[] x, double[] y, double[] weights, double[] sigma, int dataLength, int yUpperLimit)
	{
		int i ;
		double sumWeight = 0.0 ;
		double sumWX = 0.0 ;
		double sumWY = 0.0 ;
		double sumWXX = 0.0 ;
		double sumWXY = 0.0 ;
		double pointCount = 0.0 ;

		// With sigma, every point is used and yUpperLimit is ignored.
		if (sigma != null) {
			for (i=0;i<dataLength;i++) {
				sumWeight = sumWeight + (1/(sigma[i]*sigma[i])) ;
				sumWX     = sumWX + (x[i]/(sigma[i]*sigma[i])) ;
				sumWY     = sumWY + (y[i]/(sigma[i]*sigma[i])) ;
				sumWXX    = sumWXX + ((x[i]*x[i])/(sigma[i]*sigma[i])) ;
				sumWXY    = sumWXY + ((x[i]*y[i])/(sigma[i]*sigma[i])) ;
			}
		}
		else {
			for (i=0;i<dataLength;i++) {
				// Points above the limit are left out of the fit. For example, y = 1, 3, 100 at x
				// = 0, 1, 2 with limit 10 fits only the first two, giving intercept 1 and slope 2.
				if (y[i] <= yUpperLimit) {
					sumWX     = sumWX + (x[i]) ;
					sumWY     = sumWY + (y[i]) ;
					sumWXX    = sumWXX + (x[i]*x[i]) ;
					sumWXY    = sumWXY + (x[i]*y[i]) ;

					pointCount = pointCount + 1 ;
				}
			}
		}

		// Without sigma, the weight is the number of points taken into the fit
		if (sigma == null)
			sumWeight = pointCount ;

		// If no point passes the limit, or the kept points share one x value, delta is 0 and every
		// output is NaN or Infinity.
		double delta = sumWeight * sumWXX - sumWX * sumWX ;

		params[0] = (sumWXX * sumWY - sumWX * sumWXY) / delta ;
		params[1] = (sumWeight * sumWXY - sumWX * sumWY) / delta ;
		params[2] = sumWXX / delta ;
		params[3] = sumWeight / delta ;
	}

	public static void main(String[] args)
	{
		double[] x = {0,10,20,30,40, 60} ;
		double[] y = {445, 567, 567, 1200, 978, 1300} ;

		double[] out = new double[4] ;



		// The limit is above every y here, so all of the first 5 points are fitted.
		fit(out, x, y, null, null, 5, 66650) ;

		if (out[0] < 0) {
			System.out.println("Error in gettin line of best fit... no correlation") ;
		}
		else {

			System.out.println("Intercept:" + out[0]) ;
			System.out.println("Slope:" + out[1]) ;
			System.out.println("Error in Intercept:" + out[2]) ;
			System.out.println("Error in slope:" + out[3]) ;
		}

	}
}
