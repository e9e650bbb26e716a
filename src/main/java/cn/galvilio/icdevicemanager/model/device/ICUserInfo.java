/*
 * Holds one user's body profile, display units, measurement switches and RNI counters as a mutable
 * object with public fields and matching getters and setters. The constructor fills in a full
 * default profile, so an instance can be read before any setter runs. equals compares most fields,
 * allowing a small tolerance on the weights and the RNI progress. clone gives a shallow
 * field-by-field copy, and toString writes out every field as one line of text.
 */
package cn.galvilio.icdevicemanager.model.device;

import android.text.TextUtils;

import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBFAType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBMIStandard;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICKitchenScaleUnit;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICPeopleType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerMeasureMode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerUnit;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSexType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;

import app.print.support.CommonUtils;

/**
 * 用户信息，上传给sdk以计算体脂指标
 */
public class ICUserInfo implements Cloneable
{
    public int userIndex;// 数据存储相关索引
    /**
     * Not checked by equals, so two profiles that differ only in userId still compare equal.
     */
    public long userId; // 数据存储相关user id
    public String nickName; // 用户昵称
    /**
     * Starts at 0 in the constructor and is one of the fields equals checks.
     */
    public int nickNameCS;
    /**
     * Never set in the constructor, so it keeps Java's default of 0; equals does not check it
     * either.
     */
    public int lang; // 语言
    public int headTypeSequence; // 头像索引
    public int headType; // 头像类型
    /**
     * nodeId, sclass, grade and studentNo are not set in the constructor, so each starts at 0, but
     * equals checks all four.
     */
    public int nodeId; // 群id
    public int sclass; // 班级
    public int grade; // 年级
    public int studentNo; // 学号

    /**
     * Stored as an int, so it holds whole values only; the default is 172.
     */
    public int height; // 身高
    /**
     * equals treats two weights as equal when they differ by no more than 0.001; targetWeight and
     * startWeight follow the same rule.
     */
    public double weight; // 体重
    public double targetWeight; // 目标体重
    public double startWeight; // 初始体重
    public int age; // 年龄

    /**
     * Left out of equals, so changing only this mode does not make a profile unequal to its
     * earlier copy.
     */
    public int weightDirection; // 减重/增重模式，默认0

    public ICConstant.ICBFAType bfaType; // 体脂类型
    /**
     * Starts as ICBFATypeUnknown and is not checked by equals, unlike bfaType.
     */
    public ICConstant.ICBFAType lockBfaType; // 锁定体脂数据类型
    public ICConstant.ICPeopleType peopleType; // 人群
    public ICConstant.ICSexType sex; // 性别

    /**
     * Starts at 0.0 and is not checked by equals, so a new impedance reading on its own leaves two
     * profiles equal.
     */
    public double lastImpedance; // 上一次体脂测量出的阻抗值
    public int targetType; // 目标类型

    public ICConstant.ICWeightUnit weightUnit; // 体重单位
    public ICConstant.ICRulerUnit rulerUnit; // 卷尺单位
    public ICConstant.ICRulerMeasureMode rulerMode; // 卷尺测量模式
    public ICConstant.ICKitchenScaleUnit kitchenUnit; // 厨房秤单位
    /**
     * The BMI standard is not checked by equals, so profiles that differ only here compare equal.
     */
    public ICConstant.ICBMIStandard stanard; // BMI标准
    public boolean enableMeasureImpendence; // 体脂测量使能
    public boolean enableMeasureHr; // 心率测量使能
    public boolean enableMeasureBalance; // 平衡测量使能
    public boolean enableMeasureGravity; // 重力测量使能
    public boolean enableSmallThing; // 小物品模式使能
    public boolean enableBabyMode; // 宝宝模式使能
    public boolean enableGirth; // 围度测量使能

    /**
     * maxRNI and currentRNI must match exactly in equals, while currentRNIProgress uses the 0.001
     * tolerance.
     */
    public int maxRNI; // 最大rni
    public int currentRNI; // 当前rni
    public float currentRNIProgress; // RNI百分比

    /**
     * Sets a complete default profile: 172 height, 60.0 weight, age 24, index 1, male, kg, cm and
     * gram units, normal people type, and most measurement switches on.
     */
    public ICUserInfo()
    {
        maxRNI = 0; // 最大rni
        currentRNI = 0; // 当前rni

        currentRNIProgress = 0; // RNI百分比

        height = 172;
        weight = 60.0;
        age = 24;
        userIndex = 1;

        enableGirth = false;
        sex = ICSexType.ICSexTypeMale;

        weightUnit = ICWeightUnit.ICWeightUnitKg;
        rulerUnit = ICRulerUnit.ICRulerUnitCM;
        kitchenUnit = ICKitchenScaleUnit.ICKitchenScaleUnitG;

        peopleType = ICPeopleType.ICPeopleTypeNormal;
        // This is the only default read through a call, CommonUtils.getDefaultBfaType, each time
        // an instance is built; the others are fixed values here.
        bfaType = CommonUtils.getDefaultBfaType();

        rulerMode = ICRulerMeasureMode.ICRulerMeasureModeLength;

        // Balance, gravity, heart-rate, impedance and small-thing switches start on, while baby
        // mode and girth start off.
        enableMeasureBalance = true;
        enableMeasureGravity = true;
        enableMeasureHr = true;
        enableMeasureImpendence = true;
        enableSmallThing = true;
        enableBabyMode = false;

        targetWeight = 50.0;
        startWeight = 50.0;
        headType = 0;
        headTypeSequence = 0;
        weightDirection = 0;
        // The default nickname is not empty, so when a fresh instance is passed to equals, the
        // nickname check runs.
        nickName = "galvilio";
        userId = 0;
        nickNameCS = 0;
        stanard = ICBMIStandard.ICBMIStandard1;

        // lockBfaType and bfaType start apart: lockBfaType is Unknown, while bfaType takes the
        // CommonUtils default.
        lockBfaType = ICBFAType.ICBFATypeUnknown;
        lastImpedance = 0.0;
        targetType = 0x01;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Checks run in a fixed order and the method returns false at the first field that
        // differs, so later fields are skipped once one mismatch is found.
        ICUserInfo other = (ICUserInfo) obj;
        if (other.height != height)
            return false;
        // The gap is taken as other minus this and checked against both bounds. For example, 60.0
        // and 60.0005 give -0.0005 and pass, while 60.0 and 60.002 give -0.002 and return false.
        if ((other.weight - weight) > 0.001 || (other.weight - weight) < -0.001)
            return false;
        if ((other.startWeight - startWeight) > 0.001 || (other.startWeight - startWeight) < -0.001)
            return false;
        if ((other.targetWeight - targetWeight) > 0.001 || (other.targetWeight - targetWeight) < -0.001)
            return false;
        if (other.age != age)
            return false;
        if (other.sex != sex)
            return false;
        if (other.weightUnit != weightUnit)
            return false;
        if (other.rulerUnit != rulerUnit)
            return false;
        if (other.kitchenUnit != kitchenUnit)
            return false;
        if (other.peopleType != peopleType)
            return false;
        if (other.bfaType != bfaType)
            return false;
        if (other.userIndex != userIndex)
            return false;
        if (other.rulerMode != rulerMode)
            return false;
        if (other.enableMeasureHr != enableMeasureHr)
            return false;
        if (other.enableMeasureBalance != enableMeasureBalance)
            return false;
        if (other.enableMeasureGravity != enableMeasureGravity)
            return false;
        if (other.enableMeasureImpendence != enableMeasureImpendence)
            return false;
        if (other.enableSmallThing != enableSmallThing)
            return false;
        if (other.enableBabyMode != enableBabyMode)
            return false;
        if (other.enableGirth != enableGirth)
            return false;
        // These integer fields must match exactly; unlike the weights, they have no tolerance.
        if (other.sclass != sclass)
            return false;
        if (other.grade != grade)
            return false;
        if (other.studentNo != studentNo)
            return false;
        if (other.nodeId != nodeId)
            return false;
        if (other.headType != headType)
            return false;
        if (other.nickNameCS != nickNameCS)
            return false;
        if (other.headTypeSequence != headTypeSequence)
            return false;
        if (other.targetType != targetType)
            return false;
        // The nickname is only compared when the argument's nickname is neither null nor empty. So
        // if other.nickName is null or "", any nickname on this object is accepted, and swapping
        // the two objects can change the result.
        if (!TextUtils.isEmpty(other.nickName))
        {
            // Uses String.equals, which is case-sensitive. If this object's nickname is null while
            // the argument's is not, the check returns false.
            if (!other.nickName.equals(nickName))
                return false;
        }

        if (other.maxRNI != maxRNI)
            return false;
        if (other.currentRNI != currentRNI)
            return false;
        // currentRNIProgress is a float, but the 0.001 bound is a double, so the difference is
        // widened to double before the check. A progress of 0.5f against 0.5005f passes, while
        // 0.5f against 0.502f fails.
        if ((other.currentRNIProgress - currentRNIProgress) > 0.001 || (other.currentRNIProgress - currentRNIProgress) < -0.001)
            return false;
        // Reached only when every checked field matches. userId, lang, weightDirection,
        // lockBfaType, lastImpedance and stanard are never looked at.
        return true;
    }

    /**
     * The getters below return the public fields unchanged, so reading a field directly gives the
     * same value.
     */
    public int getAge()
    {
        return age;
    }

    public ICConstant.ICBFAType getBfaType()
    {
        return bfaType;
    }

    public int getCurrentRNI()
    {
        return currentRNI;
    }

    public float getCurrentRNIProgress()
    {
        return currentRNIProgress;
    }

    public int getGrade()
    {
        return grade;
    }

    public int getHeadType()
    {
        return headType;
    }

    public int getHeadTypeSequence()
    {
        return headTypeSequence;
    }

    public int getHeight()
    {
        return height;
    }

    public ICKitchenScaleUnit getKitchenUnit()
    {
        return kitchenUnit;
    }

    public int getLang()
    {
        return lang;
    }

    public double getLastImpedance()
    {
        return lastImpedance;
    }

    public ICBFAType getLockBfaType()
    {
        return lockBfaType;
    }

    public int getMaxRNI()
    {
        return maxRNI;
    }

    public String getNickName()
    {
        return nickName;
    }

    public int getNickNameCS()
    {
        return nickNameCS;
    }

    public int getNodeId()
    {
        return nodeId;
    }

    public ICPeopleType getPeopleType()
    {
        return peopleType;
    }

    public ICRulerMeasureMode getRulerMode()
    {
        return rulerMode;
    }

    public ICRulerUnit getRulerUnit()
    {
        return rulerUnit;
    }

    public int getSclass()
    {
        return sclass;
    }

    public ICSexType getSex()
    {
        return sex;
    }

    public ICBMIStandard getStanard()
    {
        return stanard;
    }

    public double getStartWeight()
    {
        return startWeight;
    }

    public int getStudentNo()
    {
        return studentNo;
    }

    public int getTargetType()
    {
        return targetType;
    }

    public double getTargetWeight()
    {
        return targetWeight;
    }

    public long getUserId()
    {
        return userId;
    }

    public int getUserIndex()
    {
        return userIndex;
    }

    public double getWeight()
    {
        return weight;
    }

    public int getWeightDirection()
    {
        return weightDirection;
    }

    public ICWeightUnit getWeightUnit()
    {
        return weightUnit;
    }

    public boolean isEnableBabyMode()
    {
        return enableBabyMode;
    }

    public boolean isEnableGirth()
    {
        return enableGirth;
    }

    public boolean isEnableMeasureBalance()
    {
        return enableMeasureBalance;
    }

    public boolean isEnableMeasureGravity()
    {
        return enableMeasureGravity;
    }

    public boolean isEnableMeasureHr()
    {
        return enableMeasureHr;
    }

    public boolean isEnableMeasureImpendence()
    {
        return enableMeasureImpendence;
    }

    public boolean isEnableSmallThing()
    {
        return enableSmallThing;
    }

    /**
     * The setters below store whatever value they are given, with no range or null checks, so an
     * age of -1 or a null unit is kept as it is.
     */
    public void setAge(int age)
    {
        this.age = age;
    }

    public void setBfaType(ICBFAType bfaType)
    {
        this.bfaType = bfaType;
    }

    public void setCurrentRNI(int currentRNI)
    {
        this.currentRNI = currentRNI;
    }

    public void setCurrentRNIProgress(float currentRNIProgress)
    {
        this.currentRNIProgress = currentRNIProgress;
    }

    public void setEnableBabyMode(boolean enableBabyMode)
    {
        this.enableBabyMode = enableBabyMode;
    }

    public void setEnableGirth(boolean enableGirth)
    {
        this.enableGirth = enableGirth;
    }

    public void setEnableMeasureBalance(boolean enableMeasureBalance)
    {
        this.enableMeasureBalance = enableMeasureBalance;
    }

    public void setEnableMeasureGravity(boolean enableMeasureGravity)
    {
        this.enableMeasureGravity = enableMeasureGravity;
    }

    public void setEnableMeasureHr(boolean enableMeasureHr)
    {
        this.enableMeasureHr = enableMeasureHr;
    }

    public void setEnableMeasureImpendence(boolean enableMeasureImpendence)
    {
        this.enableMeasureImpendence = enableMeasureImpendence;
    }

    public void setEnableSmallThing(boolean enableSmallThing)
    {
        this.enableSmallThing = enableSmallThing;
    }

    public void setGrade(int grade)
    {
        this.grade = grade;
    }

    public void setHeadType(int headType)
    {
        this.headType = headType;
    }

    public void setHeadTypeSequence(int headTypeSequence)
    {
        this.headTypeSequence = headTypeSequence;
    }

    /**
     * Height takes an int, so a fractional height has to be rounded by the caller before it is
     * stored.
     */
    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setKitchenUnit(ICKitchenScaleUnit kitchenUnit)
    {
        this.kitchenUnit = kitchenUnit;
    }

    public void setLang(int lang)
    {
        this.lang = lang;
    }

    public void setLastImpedance(double lastImpedance)
    {
        this.lastImpedance = lastImpedance;
    }

    public void setLockBfaType(ICBFAType lockBfaType)
    {
        this.lockBfaType = lockBfaType;
    }

    public void setMaxRNI(int maxRNI)
    {
        this.maxRNI = maxRNI;
    }

    /**
     * A null or empty nickname stored here means that, when this object is the argument to equals,
     * the nickname check is skipped.
     */
    public void setNickName(String nickName)
    {
        this.nickName = nickName;
    }

    public void setNickNameCS(int nickNameCS)
    {
        this.nickNameCS = nickNameCS;
    }

    public void setNodeId(int nodeId)
    {
        this.nodeId = nodeId;
    }

    public void setPeopleType(ICPeopleType peopleType)
    {
        this.peopleType = peopleType;
    }

    public void setRulerMode(ICRulerMeasureMode rulerMode)
    {
        this.rulerMode = rulerMode;
    }

    public void setRulerUnit(ICRulerUnit rulerUnit)
    {
        this.rulerUnit = rulerUnit;
    }

    public void setSclass(int sclass)
    {
        this.sclass = sclass;
    }

    public void setSex(ICSexType sex)
    {
        this.sex = sex;
    }

    public void setStanard(ICBMIStandard stanard)
    {
        this.stanard = stanard;
    }

    public void setStartWeight(double startWeight)
    {
        this.startWeight = startWeight;
    }

    public void setStudentNo(int studentNo)
    {
        this.studentNo = studentNo;
    }

    public void setTargetType(int targetType)
    {
        this.targetType = targetType;
    }

    public void setTargetWeight(double targetWeight)
    {
        this.targetWeight = targetWeight;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public void setUserIndex(int userIndex)
    {
        this.userIndex = userIndex;
    }

    public void setWeight(double weight)
    {
        this.weight = weight;
    }

    public void setWeightDirection(int weightDirection)
    {
        this.weightDirection = weightDirection;
    }

    public void setWeightUnit(ICWeightUnit weightUnit)
    {
        this.weightUnit = weightUnit;
    }

    @Override
    public String toString()
    {
        // Lists every field, including those that equals ignores, with the nickname in single
        // quotes. A null nickname or enum is written as the text null.
        return "ICUserInfo{" + "userIndex=" + userIndex + ", userId=" + userId + ", nickName='" + nickName + '\'' + ", nickNameCS=" + nickNameCS + ", lang=" + lang
                + ", headTypeSequence=" + headTypeSequence + ", headType=" + headType + ", nodeId=" + nodeId + ", sclass=" + sclass + ", grade=" + grade + ", studentNo="
                + studentNo + ", height=" + height + ", weight=" + weight + ", targetWeight=" + targetWeight + ", startWeight=" + startWeight + ", age=" + age
                + ", weightDirection=" + weightDirection + ", bfaType=" + bfaType + ", lockBfaType=" + lockBfaType + ", peopleType=" + peopleType + ", sex=" + sex
                + ", lastImpedance=" + lastImpedance + ", targetType=" + targetType + ", weightUnit=" + weightUnit + ", rulerUnit=" + rulerUnit + ", rulerMode=" + rulerMode
                + ", kitchenUnit=" + kitchenUnit + ", stanard=" + stanard + ", enableMeasureImpendence=" + enableMeasureImpendence + ", enableMeasureHr="
                + enableMeasureHr + ", enableMeasureBalance=" + enableMeasureBalance + ", enableMeasureGravity=" + enableMeasureGravity + ", enableSmallThing="
                + enableSmallThing + ", enableBabyMode=" + enableBabyMode + ", enableGirth=" + enableGirth + ", maxRNI=" + maxRNI + ", currentRNI=" + currentRNI
                + ", currentRNIProgress=" + currentRNIProgress + '}';
    }

    @Override
    public ICUserInfo clone()
    {
        // Object.clone copies each field value into a new instance. Primitives are duplicated, but
        // the nickname String and the enum values are shared with the original.
        try
        {
            // 直接调用object对象的clone()方法
            return (ICUserInfo) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Since the class implements Cloneable, Object.clone does not throw this exception
            // here. The stack trace and the null return below happen only if it does.
            e.printStackTrace();
        }
        // 浅复制
        return null;
    }
}
