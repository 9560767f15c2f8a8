/**
 * Given some data points, return the Best Fit line.
 *
 */
public class BestFitLineGC
{

	/**
	 * Method to get least square error fit on <b>x</b>, <b>y</b> data points.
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
	 */

	public static void fit(double[] params, double[] x, double[] y, double[] weights, double[] sigma, int dataLength)
	{
		int i ;
		double sumWeight = 0.0 ;
		double sumWX = 0.0 ;
		double sumWY = 0.0 ;
		double sumWXX = 0.0 ;
		double sumWXY = 0.0 ;

		if (sigma != null) {
			for (i=0;i<dataLength;i++) {
				// Each point is weighted by 1/sigma². A zero sigma makes that weight infinite and
				// the outputs NaN.
				sumWeight = sumWeight + (1/(sigma[i]*sigma[i])) ;
				sumWX     = sumWX + (x[i]/(sigma[i]*sigma[i])) ;
				sumWY     = sumWY + (y[i]/(sigma[i]*sigma[i])) ;
				sumWXX    = sumWXX + ((x[i]*x[i])/(sigma[i]*sigma[i])) ;
				sumWXY    = sumWXY + ((x[i]*y[i])/(sigma[i]*sigma[i])) ;
			}
		}
		else {
			// Unweighted fit: every point has weight 1, so the total weight is the point count.
			sumWeight = dataLength ;

			for (i=0;i<dataLength;i++) {
				sumWX     = sumWX + (x[i]) ;
				sumWY     = sumWY + (y[i]) ;
				sumWXX    = sumWXX + (x[i]*x[i]) ;
				sumWXY    = sumWXY + (x[i]*y[i]) ;
			}
		}

		// This is zero when fewer than two distinct x values are used. The divisions below then
		// give NaN or Infinity rather than throwing.
		double delta = sumWeight * sumWXX - sumWX * sumWX ;

		// For example, (0,1), (1,3), (2,5) give delta 6, intercept (45-39)/6 = 1 and slope
		// (39-27)/6 = 2.
		params[0] = (sumWXX * sumWY - sumWX * sumWXY) / delta ;
		params[1] = (sumWeight * sumWXY - sumWX * sumWY) / delta ;
		params[2] = sumWXX / delta ;
		params[3] = sumWeight / delta ;
	}

	public static void main(String[] args)
	{
		double[] x = {0,10,20,30,40, 60} ;
		double[] y = {33028, 46660, 54164, 56832, 62016, 65456, 70588} ;

		double[] out = new double[4] ;



		// Only the first 5 points are fitted. dataLength must not exceed either array length.
		fit(out, x, y, null, null, 5) ;


		System.out.println("Intercept:" + out[0]) ;
		System.out.println("Slope:" + out[1]) ;
		System.out.println("Error in Intercept:" + out[2]) ;
		System.out.println("Error in slope:" + out[3]) ;

	}
}
