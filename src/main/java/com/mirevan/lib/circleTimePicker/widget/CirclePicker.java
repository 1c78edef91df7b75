package com.mirevan.lib.circleTimePicker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mirevan.lib.circleTimePicker.callback.OnTimeChangeListener;
import com.mirevan.poptodo.R;
import com.mirevan.sqlite.table.Category;
import com.mirevan.sqlite.table.Todo;
import com.mirevan.utils.Utils;

import java.util.ArrayList;

public class CirclePicker extends View {

  ArrayList<Todo> items = new ArrayList<>();
  private float mDegree;                      //角度
  private float mAngle;

  private int mBtnImgSize, mBtnSize;          // circle size
  private Bitmap mClockBg;                    // clock background
  private int mWheelRadius;                   // wheel radius
  private int mMoveFlag;                      //判断移动方向
  private int mRingDefaultColor;              // ring color
  private int mStartBtnColor, mEndBtnColor;   //每个circle 颜色
  private Paint mDefaultPaint, mCirclePaint, mPaint;
  private Paint mProgressPaint;               // progress bar paint

  private float mStartBtnCurX, mStartBtnCurY; //圆点位置
  private float mEndBtnCurX, mEndBtnCurY;
  private float mCurX, mCurY;

  private float mStartBtnAngle, mEndBtnAngle; //圆点角度
  private float mStartDegree, mEndDegree;     //开始、结束角度
  private int mMinViewSize, mDegreeCycle;     //时钟宽度、循环
  private int mClockSize;
  private int mCenterX, mCenterY;             //中心

  private OnTimeChangeListener mOnTimeChangeListener;


  private final Context context;

  public CirclePicker(Context context) {
    this(context, null);
  }

  public CirclePicker(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  public CirclePicker(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.context = context;

    //init xml
    initAttrs(attrs, defStyleAttr);

    initPaints();

    initValue();
  }

  /**
   * Both button-position helpers read the measured size, so they give meaningful points only after
   * setMeasuredDimension.
   */
  private void MakeCurPosition(double costheta) {
    mStartBtnCurX = calcXLocationInWheel(mStartBtnAngle, costheta);
    mStartBtnCurY = calcYLocationInWheel(costheta);
  }

  private void MakeCurPosition2(double costheta) {
    mEndBtnCurX = calcXLocationInWheel(mEndBtnAngle, costheta);
    mEndBtnCurY = calcYLocationInWheel(costheta);
  }

  /**
   * The sine is rebuilt as sqrt(1 - cos²), which is never negative, so the angle picks the side:
   * below 180 degrees the point is right of centre, otherwise left. The radius is (mMinViewSize -
   * mBtnSize/6)/2. For example, at angle 90 the cosine is 0 and the sine is 1, giving x = centre +
   * radius.
   */
  private float calcXLocationInWheel(double angle, double cosTheta) {
    //计算圆点x位置
    float x = 0;
    if (angle < 180) {
      x = (float) (getMeasuredWidth() / 2 + Math.sqrt(1 - cosTheta * cosTheta) * (mMinViewSize - mBtnSize / 6) / 2.0);
    } else {
      x = (float) (getMeasuredWidth() / 2 - Math.sqrt(1 - cosTheta * cosTheta) * (mMinViewSize - mBtnSize / 6) / 2.0);
    }
    return x;
  }

  /**
   * A cosine of 1 (twelve o'clock) puts the point one radius above centre, and -1 puts it one
   * radius below.
   */
  private float calcYLocationInWheel(double cosTheta) {
    //y = r-（r×cos）
    return (float) (getMeasuredHeight() / 2 - cosTheta * (mMinViewSize - mBtnSize / 6) / 2.0);
  }

  private int getColor(int id) {
    //获取颜色id
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return getContext().getColor(id);
    } else {
      return ContextCompat.getColor(getContext(), id);
    }
  }

  private void initAttrs(AttributeSet attrs, int defStyleAttr) {
    TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Circle_Picker, defStyleAttr, 0);

    mDegreeCycle = array.getInt(R.styleable.Circle_Picker_degree_cycle, 360);
    mStartDegree = array.getFloat(R.styleable.Circle_Picker_default_start_degree, 90);
    mEndDegree = array.getFloat(R.styleable.Circle_Picker_default_end_degree, 360);

    //防止文件设置START角度，大于循环
    if (mStartDegree > mDegreeCycle) mStartDegree %= mDegreeCycle;
    // Values above the cycle are wrapped, but a value equal to it is kept, so the default end of
    // 360 stays 360 until refreshEndBtnPosition folds it to 0.
    if (mEndDegree > mDegreeCycle) mEndDegree %= mDegreeCycle;//取余数

    mBtnImgSize = Utils.dp2px(36);
    mBtnSize = mBtnImgSize + Utils.dp2px(4);

    int clockRes = array.getResourceId(R.styleable.Circle_Picker_clock_src, R.mipmap.ic_iv_clock_bg);
    mClockBg = BitmapFactory.decodeResource(getResources(), clockRes);
    // mMinViewSize is the larger bitmap side plus 5/6 of the button size on each side, in integer
    // maths; a 40px button adds 40*5/6*2 = 66px.
    mClockSize = Math.max(mClockBg.getWidth(), mClockBg.getHeight());

    //圆直径+开始按钮的直径
    mMinViewSize = mClockSize + mBtnSize * 5 / 6 * 2;

    array.recycle();
  }

  private void initPaints() {
    //设置默认笔刷
    mDefaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mDefaultPaint.setDither(false);

    //初始化圆弧笔刷
    mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mCirclePaint.setAntiAlias(true);
    mCirclePaint.setDither(false);
    // mRingDefaultColor is still 0 here; initTimeSchedule or setTodayColor later set the real ring
    // colour.
    mCirclePaint.setColor(mRingDefaultColor);
    mCirclePaint.setStyle(Paint.Style.STROKE);
    mCirclePaint.setStrokeCap(Paint.Cap.ROUND);
    // Ring and progress arc share this stroke width (two thirds of the button, integer-divided),
    // so the arc covers the ring exactly.
    mCirclePaint.setStrokeWidth(mBtnSize * 2 / 3);

    mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mProgressPaint.setAntiAlias(true);
    mProgressPaint.setDither(false);
    mProgressPaint.setStyle(Paint.Style.STROKE);
    mProgressPaint.setStrokeWidth(mBtnSize * 2 / 3);

    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setDither(false);
    mPaint.setStyle(Paint.Style.FILL);
  }

  private void initValue() {
    mMoveFlag = -1;
  }

  private void refreshBtnPosition() {
    refreshStartBtnPositon();        //移动开始按钮
    refreshEndBtnPosition();         //移动结束按钮
  }

  /**
   * bgColor colours the ring and the gradient start, and fgColor the gradient end; both are
   * resource ids resolved through getColor.
   */
  public void initTimeSchedule(ArrayList<Todo> todolist, int bgColor, int fgColor) {
    items = todolist;
    mRingDefaultColor = getColor(bgColor);
    mCirclePaint.setColor(mRingDefaultColor);
    mStartBtnColor = getColor(bgColor);
    mEndBtnColor = getColor(fgColor);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    //画钟
    mCenterX = canvas.getWidth() / 2;
    mCenterY = canvas.getHeight() / 2;

    // The ring radius depends only on mMinViewSize, so a larger view keeps the same ring, centred.
    mWheelRadius = (mMinViewSize - mBtnSize) / 2;

    //绘制圆周
    canvas.drawCircle(mCenterX, mCenterY, mWheelRadius, mCirclePaint);

    //绘制钟的背景
    canvas.drawBitmap(mClockBg, mCenterX - mClockSize / 2, mCenterY - mClockSize / 2, mDefaultPaint);

    //绘制开始到结束的圆弧
    float start, swipe;
   // Canvas arcs start at three o'clock, hence the -90. With the defaults (start 90, end 0) the
   // second branch gives start 0 and sweep 270. When the arc wraps past twelve, start 300 and end
   // 60 give start -150 (the same as 210) and sweep 60 + 60 = 120.
   if (mStartBtnAngle > 180 && mStartBtnAngle > mEndBtnAngle) {
    start = -Math.abs(mStartBtnAngle - 360) - 90; //转正
    swipe = Math.abs(Math.abs(mStartBtnAngle - 360) + mEndBtnAngle);
    } else if (mStartBtnAngle > mEndBtnAngle) {
      start = mStartBtnAngle - 90;
      swipe = 360 - (mStartBtnAngle - mEndBtnAngle);

    } else {
      start = mStartBtnAngle - 90;
      swipe = Math.abs(mStartBtnAngle - mEndBtnAngle);
    }

    // The gradient runs along the straight line between the two button points and is clamped
    // beyond them; those points are zero until the first onMeasure.
    mProgressPaint.setShader(new LinearGradient(mStartBtnCurX, mStartBtnCurY, mEndBtnCurX, mEndBtnCurY, mStartBtnColor, mEndBtnColor, Shader.TileMode.CLAMP));
    canvas.drawArc(new RectF(mCenterX - mWheelRadius, mCenterY - mWheelRadius, mCenterX + mWheelRadius, mCenterY + mWheelRadius), start, swipe, false, mProgressPaint);
    //draw task
    for (Todo item : items) {
      // Each time needs at least two numeric parts split by ':'; otherwise parseInt or the index
      // throws during drawing.
      String[] sArr = item.getTime().split(":");
      int time = Integer.parseInt(sArr[0]) * 60 + Integer.parseInt(sArr[1]);
      //计算按钮,每小时30d
      mDegree = time * 720 / 1440 % mDegreeCycle;
      mAngle = mDegree % 360;

      //计算角度
      double cosTheta = Math.cos(Math.toRadians(mAngle));//把角度转变为cos
      mCurX = calcXLocationInWheel(mAngle, cosTheta);//圆心X
      mCurY = calcYLocationInWheel(cosTheta);      //圆心Y

      Category c = Utils.db.getTodoByCategory(item.getId());

      int colorRes = getResources().getIdentifier(c.getCategoryColor(), "color", context.getPackageName());
      int imgRes = getResources().getIdentifier(c.getCategoryImage(), "drawable", context.getPackageName());

      // A white disc 3dp wider than the category disc forms an outline, and the 36dp icon
      // (mBtnImgSize) is centred on top.
      mPaint.setColor(ContextCompat.getColor(context, R.color.white_background));//背景
      canvas.drawCircle(mCurX, mCurY, (mBtnSize + Utils.dp2px(3)) / 2, mPaint);

      mPaint.setColor(ContextCompat.getColor(context, colorRes));//分类颜色
      canvas.drawCircle(mCurX, mCurY, mBtnSize / 2, mPaint);

      Bitmap OriginalImage = BitmapFactory.decodeResource(getResources(), imgRes);
      Bitmap ResizedImage = Bitmap.createScaledBitmap(OriginalImage, Utils.dp2px(36), Utils.dp2px(36), true);
      canvas.drawBitmap(ResizedImage, mCurX - mBtnImgSize / 2, mCurY - mBtnImgSize / 2, mDefaultPaint);

      if (item.getStatus().equals("1")) {
        // it means that todo is completed
        Bitmap checkImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_today_check);
        // The check image keeps its own size and has its top-left at the button's top-left corner.
        canvas.drawBitmap(checkImage, mCurX - mBtnSize / 2, mCurY - mBtnSize / 2, mDefaultPaint);
      }
    }


  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int width, height;
    // An UNSPECIFIED dimension borrows the other dimension's size, and neither dimension drops
    // below mMinViewSize.
    width = widthMode == MeasureSpec.UNSPECIFIED ? Math.max(mMinViewSize, heightSize) : Math.max(mMinViewSize, widthSize);
    height = heightMode == MeasureSpec.UNSPECIFIED ? Math.max(mMinViewSize, widthSize) : Math.max(mMinViewSize, heightSize);
    setMeasuredDimension(width, height);

    // This must follow setMeasuredDimension because the button positions read the measured width
    // and height.
    refreshBtnPosition();
  }

  public void refreshEndBtnPosition() {
    // For example, the default 360 becomes 0, i.e. twelve o'clock.
    mEndBtnAngle = mEndDegree % 360;    //计算图标的角度
    double costheta = Math.cos(Math.toRadians(mEndBtnAngle));//角度cos值
    MakeCurPosition2(costheta);
  }

  public void refreshStartBtnPositon() {
    mStartBtnAngle = mStartDegree % 360;//计算图标的角度
    double costheta = Math.cos(Math.toRadians(mStartBtnAngle));//角度cos值
    MakeCurPosition(costheta);
  }

  public void refreshTimeSchedule(ArrayList<Todo> todolist) {
    items = todolist;

    invalidate();
  }

  /**
   * Only the first listener is kept, and it is told the configured start and end degrees at once.
   */
  public void setOnTimerChangeListener(OnTimeChangeListener onTimeChangeListener) {
    if (null == mOnTimeChangeListener) {
      this.mOnTimeChangeListener = onTimeChangeListener;
      onTimeChangeListener.onTimeInitail(mStartDegree,mEndDegree);
    }
  }

    public void setTodayColor(int bgColor, int fgColor) {
        mRingDefaultColor = getColor(bgColor);
        mCirclePaint.setColor(mRingDefaultColor);
        mStartBtnColor = getColor(bgColor);
        mEndBtnColor = getColor(fgColor);
        invalidate();
    }
}
